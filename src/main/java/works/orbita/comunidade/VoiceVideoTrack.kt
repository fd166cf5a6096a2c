/*
 * Pairs a WebRTC video track with its user id and source, marked remote unless local is set.
 */
package works.orbita.comunidade

import org.webrtc.VideoTrack

data class VoiceVideoTrack(
    val userId: String,
    val source: String,
    val track: VideoTrack,
    val local: Boolean = false
)
