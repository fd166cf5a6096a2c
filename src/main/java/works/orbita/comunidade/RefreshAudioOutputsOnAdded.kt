/*
 * Delegates straight to refreshAudioOutputs, doing the same work as refreshAudioOutputsOnRemoved.
 */
package works.orbita.comunidade

internal fun VoiceRoomManager.refreshAudioOutputsOnAdded() {
    refreshAudioOutputs()
}
