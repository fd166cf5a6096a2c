/*
 * Holds one mention in a message: shown text, user id and offsets.
 */
package works.orbita.comunidade

data class MessageMention(
    val displayText: String,
    val userId: String,
    val startOffset: Int,
    val endOffset: Int,
)
