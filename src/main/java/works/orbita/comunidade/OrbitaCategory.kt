/*
 * Plain record of a category's id, server id, name and position.
 */
package works.orbita.comunidade

data class OrbitaCategory(
    val id: String,
    val serverId: String,
    val name: String,
    val position: Int,
)
