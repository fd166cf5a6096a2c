/*
 * Immutable font entry with display text and owned and equipped flags; unlike the cosmetic entry,
 * it has no accent color.
 */
package works.orbita.comunidade

data class OrbitaFontItem(
    val slug: String,
    val displayName: String,
    val description: String,
    val owned: Boolean,
    val equipped: Boolean,
)
