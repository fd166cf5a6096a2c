/*
 * User profile embedded in messages and notifications; only id and displayName are non-null
 * strings without defaults.
 */
package works.orbita.comunidade

data class OrbitaProfile(
    val id: String,
    val displayName: String,
    val username: String?,
    val avatarUrl: String?,
    val headline: String?,
    val status: String = "online",
    val displayFontSlug: String? = null,
    val fontMessagesEnabled: Boolean = false,
    val profileCosmeticSlug: String? = null,
    val profileCosmeticAccent: String? = null,
)
