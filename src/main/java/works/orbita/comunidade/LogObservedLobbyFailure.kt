/*
 * Logs a participant-list failure and schedules a reconnect, but only for the current observer
 * generation, so older observers stay silent.
 */
package works.orbita.comunidade

import android.util.Log

internal fun VoiceRoomManager.logObservedLobbyFailure(
    observerGeneration: Long,
    message: String
) {
    if (observedLobbyGeneration.get() == observerGeneration) {
        Log.w("OrbitaVoice", "Lista de participantes das salas indisponivel: $message")
        scheduleObservedLobbyReconnect(observerGeneration)
    }
}
