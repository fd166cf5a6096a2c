/*
 * Immutable snapshot of a voice room: the joined channel, connection progress, media toggles,
 * participants per room, audio outputs, video tracks and the last error. Changes are made by
 * copying.
 */
package works.orbita.comunidade

data class VoiceRoomState(
    val channelId: String? = null,
    val channelName: String? = null,
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val muted: Boolean = false,
    val participants: List<VoiceParticipant> = emptyList(),
    val roomOccupants: Map<String, List<VoiceParticipant>> = emptyMap(),
    val audioOutputs: List<AudioOutputOption> = emptyList(),
    val selectedAudioOutputId: Int? = null,
    val cameraOn: Boolean = false,
    val sharingScreen: Boolean = false,
    val videoTracks: List<VoiceVideoTrack> = emptyList(),
    val directCallId: String? = null,
    val error: String? = null
)
