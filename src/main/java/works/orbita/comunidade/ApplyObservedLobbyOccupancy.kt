/*
 * Applies a lobby presence snapshot to room occupancy only when both the observer generation and
 * the server still match, so snapshots from an older observer are dropped.
 */
package works.orbita.comunidade

import org.json.JSONObject

internal fun VoiceRoomManager.applyObservedLobbyOccupancy(
    observerGeneration: Long,
    serverId: String,
    metas: List<JSONObject>,
    currentSession: OrbitaSession
) {
    if (
        observedLobbyGeneration.get() == observerGeneration &&
        observedLobbyServerId == serverId
    ) {
        updateRoomOccupancy(
            metas = metas,
            channelServerId = serverId,
            localUserId = currentSession.userId
        )
    }
}
