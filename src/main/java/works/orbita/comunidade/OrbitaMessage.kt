/*
 * Chat message in a channel; editedAt and the embedded author profile may be null.
 */
package works.orbita.comunidade

data class OrbitaMessage(val id: String, val channelId: String, val authorId: String, val content: String, val createdAt: String, val editedAt: String?, val author: OrbitaProfile?)
