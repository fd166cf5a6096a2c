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

/**
 * The tic-tac-toe state kept in the session's JSON: nine cells ("", "X" or "O"), whose turn it is,
 * the winner ("X", "O", "draw" or null), the user id in each seat and the round number.
 */
data class OrbitaTicTacToeState(
    val board: List<String>,
    val turn: String,
    val winner: String?,
    val playerX: String?,
    val playerO: String?,
    val round: Int,
)
