/*
 * Puts a remote peer's video track into the shared room state, classed as screen or camera,
 * replacing any earlier track from that user with the same source.
 */
package works.orbita.comunidade

import java.util.concurrent.atomic.AtomicReference
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

internal fun VoiceRoomManager.addRemoteVideoTrack(
    remoteId: String,
    peerRef: AtomicReference<PeerConnection>,
    track: MediaStreamTrack,
    streams: Array<out MediaStream>?
) {
    // A callback from a peer connection that is no longer the one registered for this user adds
    // nothing.
    if (peers[remoteId] != peerRef.get()) return
    val videoTrack = track as VideoTrack
    videoTrack.setEnabled(true)
    // Without a signalled source, a track or stream id mentioning "screen" marks a screen share
    val source = remoteTrackSources[remoteId]?.get(videoTrack.id())
        ?: if (
            videoTrack.id().contains("screen", ignoreCase = true) ||
            streams?.any { it.id.contains("screen", ignoreCase = true) } == true
        ) "screen" else "camera"
    _state.value = _state.value.copy(
        videoTracks = (_state.value.videoTracks.filterNot {
            // This keeps one track per user and source, so a new camera track replaces the old one
            // while a screen track stays beside it.
            it.userId == remoteId && it.source == source
        } + VoiceVideoTrack(
            userId = remoteId,
            source = source,
            track = videoTrack
        ))
    )
}
