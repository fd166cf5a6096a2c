package works.orbita.comunidade

/**
 * Timestamps stay raw strings here, so callers must parse them before comparing.
 */
data class OrbitaActivitySession(
    val id: String,
    val serverId: String,
    val channelId: String,
    val activityKey: String,
    val hostUserId: String,
    val status: String,
    val state: OrbitaTicTacToeState,
    val updatedAt: String,
    val expiresAt: String,
)
