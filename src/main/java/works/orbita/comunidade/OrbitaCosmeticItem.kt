/*
 * Immutable cosmetic entry holding display text, an accent color string, and owned and equipped
 * flags.
 */
package works.orbita.comunidade

data class OrbitaCosmeticItem(
    val slug: String,
    val displayName: String,
    val description: String,
    val accentColor: String,
    val owned: Boolean,
    val equipped: Boolean,
)
