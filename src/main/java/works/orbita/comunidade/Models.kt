/*
 * Picks one presence per user and groups those presences by channel into sorted participant lists.
 * buildVoiceRoomOccupancy uses isNewerVoiceConnection as its ordering rule while scanning the
 * presences.
 */
package works.orbita.comunidade

/**
 * A later start time wins. On a tie, the lexically greater session id wins, so start 1000 with "b"
 * beats start 1000 with "a".
 */
fun isNewerVoiceConnection(
    candidateStartedAt: Long,
    candidateSessionId: String,
    currentStartedAt: Long,
    currentSessionId: String,
): Boolean = candidateStartedAt > currentStartedAt ||
    (candidateStartedAt == currentStartedAt && candidateSessionId > currentSessionId)

fun buildVoiceRoomOccupancy(
    presences: List<VoiceLobbyPresence>,
    localUserId: String,
): Map<String, List<VoiceParticipant>> {
    val newestByUser = mutableMapOf<String, VoiceLobbyPresence>()
    for (presence in presences) {
        // Presences with a blank user id or channel id are dropped.
        if (presence.userId.isBlank() || presence.channelId.isBlank()) continue
        val current = newestByUser[presence.userId]
        if (current == null || isNewerVoiceConnection(
                candidateStartedAt = presence.connectedAt,
                candidateSessionId = presence.sessionId,
                currentStartedAt = current.connectedAt,
                currentSessionId = current.sessionId,
            )
        ) {
            newestByUser[presence.userId] = presence
        }
    }

    // Each user lands in one channel only. The local user sorts first, then the rest by lowercase
    // name.
    return newestByUser.values
        .groupBy { it.channelId }
        .mapValues { (_, items) ->
            items.map { presence ->
                VoiceParticipant(
                    userId = presence.userId,
                    displayName = presence.displayName.ifBlank { "Membro Orbita" },
                    avatarUrl = presence.avatarUrl,
                    muted = presence.muted,
                    isLocal = presence.userId == localUserId,
                )
            }.sortedWith(compareByDescending<VoiceParticipant> { it.isLocal }.thenBy { it.displayName.lowercase() })
        }
}
