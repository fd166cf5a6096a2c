/*
 * Delegates straight to refreshAudioOutputs, doing the same work as refreshAudioOutputsOnAdded.
 */
package works.orbita.comunidade

internal fun VoiceRoomManager.refreshAudioOutputsOnRemoved() {
    refreshAudioOutputs()
}
