/*
 * Enables a remote audio track only while its peer connection is still the one registered for that
 * user.
 */
package works.orbita.comunidade

import java.util.concurrent.atomic.AtomicReference
import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection

internal fun VoiceRoomManager.enableRemoteAudioTrack(
    remoteId: String,
    peerRef: AtomicReference<PeerConnection>,
    track: MediaStreamTrack
) {
    if (peers[remoteId] == peerRef.get()) {
        // Any exception, including from the cast, is swallowed.
        runCatching { (track as AudioTrack).setEnabled(true) }
    }
}
