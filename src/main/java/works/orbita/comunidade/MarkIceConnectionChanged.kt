/*
 * Clears the shared error on an ICE change, but only if the reporting connection is still
 * registered for that user.
 */
package works.orbita.comunidade

import java.util.concurrent.atomic.AtomicReference
import org.webrtc.PeerConnection

internal fun VoiceRoomManager.markIceConnectionChanged(
    remoteId: String,
    peerRef: AtomicReference<PeerConnection>
) {
    if (peers[remoteId] == peerRef.get()) {
        _state.value = _state.value.copy(error = null)
    }
}
