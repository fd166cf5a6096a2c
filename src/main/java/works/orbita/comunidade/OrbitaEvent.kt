/*
 * Immutable event record bound to a channel id; the image URL is optional, and start time and
 * recurrence are strings.
 */
package works.orbita.comunidade

data class OrbitaEvent(
    val id: String,
    val name: String,
    val description: String,
    val imageUrl: String?,
    val startsAt: String,
    val recurrence: String,
    val channelId: String,
)
