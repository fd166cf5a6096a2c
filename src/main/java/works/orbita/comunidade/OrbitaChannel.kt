/*
 * Immutable channel record keyed by id and server id; topic is nullable and the category id
 * defaults to null.
 */
package works.orbita.comunidade

data class OrbitaChannel(
    val id: String,
    val serverId: String,
    val name: String,
    val topic: String?,
    val type: String,
    val position: Int,
    val categoryId: String? = null,
)
