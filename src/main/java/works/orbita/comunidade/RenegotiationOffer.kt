/*
 * Requests a new offer only while peerRef still holds the connection stored in peers[remoteId].
 */
package works.orbita.comunidade

import java.util.concurrent.atomic.AtomicReference
import org.webrtc.PeerConnection

internal suspend fun VoiceRoomManager.renegotiationOffer(remoteId: String, peerRef: AtomicReference<PeerConnection>) {
    if (peers[remoteId] === peerRef.get()) requestOffer(remoteId)
}
