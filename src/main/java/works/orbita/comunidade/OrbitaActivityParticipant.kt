/*
 * Holds one user's place in an activity session: session, user, role, join time.
 */
package works.orbita.comunidade

data class OrbitaActivityParticipant(
    val sessionId: String,
    val userId: String,
    val role: String,
    val joinedAt: String,
)
