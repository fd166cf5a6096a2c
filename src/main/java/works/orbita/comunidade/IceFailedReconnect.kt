/*
 * When peerRef still holds the same connection object as peers[remoteId], reports an unexpected
 * ICE disconnect, logs a warning and requests a restart offer.
 */
package works.orbita.comunidade

import android.util.Log
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.PeerConnection

internal suspend fun VoiceRoomManager.iceFailedReconnect(remoteId: String, peerRef: AtomicReference<PeerConnection>) {
    if (peers[remoteId] !== peerRef.get()) return
    communicationsMonitor?.event("unexpected_disconnect", "ICE_FAILED")
    Log.w("OrbitaVoice", "ICE falhou para $remoteId; solicitando reinício")
    requestOffer(remoteId, true)
}
