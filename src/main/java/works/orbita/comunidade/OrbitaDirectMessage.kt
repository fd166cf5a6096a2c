/*
 * Immutable message record from a sender id to a recipient id; timestamps are strings and readAt
 * is nullable.
 */
package works.orbita.comunidade

data class OrbitaDirectMessage(
    val id: String,
    val senderId: String,
    val recipientId: String,
    val content: String,
    val createdAt: String,
    val readAt: String?,
)
