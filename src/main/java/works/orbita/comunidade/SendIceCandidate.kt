/*
 * Sends a local ICE candidate to one remote user as a voice-signal broadcast, dropping candidates
 * from connections no longer registered for that user.
 */
package works.orbita.comunidade

import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

internal fun VoiceRoomManager.sendIceCandidate(
    remoteId: String,
    peerRef: AtomicReference<PeerConnection>,
    candidate: IceCandidate
) {
    if (peers[remoteId] != peerRef.get()) return
    // Nothing is sent while realtime is null, and "from" carries the session's userId, which may
    // be null.
    realtime?.broadcast(
        "voice-signal",
        JSONObject()
            .put("from", session?.userId)
            .put("to", remoteId)
            .put("type", "ice")
            .put(
                "candidate",
                JSONObject()
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)
                    .put("candidate", candidate.sdp)
            )
    )
}
