/*
 * Immutable record of one user's voice-channel presence and session.
 */
package works.orbita.comunidade

data class VoiceLobbyPresence(
    val userId: String,
    val channelId: String,
    val displayName: String,
    val avatarUrl: String?,
    val muted: Boolean,
    val connectedAt: Long,
    val sessionId: String,
)
