/*
 * Applies one signaling message from a remote participant to its peer connection. Offers and
 * answers set the remote description, record the peer in peersWithRemoteDescription and replay its
 * buffered ICE candidates; an offer also creates, applies and sends an answer. After each
 * suspending step, isCurrentPeer is checked again with the peer generation, and the handler stops
 * as soon as that check fails.
 */
package works.orbita.comunidade

import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal suspend fun VoiceRoomManager.handleSignalConnection(
    pc: PeerConnection,
    signal: JSONObject,
    remoteId: String,
    peerGeneration: Long,
    localUserId: String,
) {
    // optString returns an empty string for a missing type, so messages without a type are dropped
    // here; unknown types fall through the when.
    val type = signal.optString("type").ifBlank { return }
    when (type) {
        "offer" -> {
            pc.setRemote(signal.sessionDescription(SessionDescription.Type.OFFER))
            if (!isCurrentPeer(remoteId, pc, peerGeneration)) return
            // Once recorded here, later ice messages for this peer go straight to addIceCandidate
            // instead of into pendingIce.
            peersWithRemoteDescription += remoteId
            flushPendingIce(remoteId, pc)
            val answer = pc.createAnswerSuspend()
            if (!isCurrentPeer(remoteId, pc, peerGeneration)) return
            pc.setLocal(answer)
            if (isCurrentPeer(remoteId, pc, peerGeneration)) sendDescription(remoteId, "answer", answer)
        }
        "answer" -> {
            pc.setRemote(signal.sessionDescription(SessionDescription.Type.ANSWER))
            if (!isCurrentPeer(remoteId, pc, peerGeneration)) return
            peersWithRemoteDescription += remoteId
            flushPendingIce(remoteId, pc)
        }
        "ice" -> {
            val candidate = signal.optJSONObject("candidate") ?: return
            // Missing fields fall back to the optString and optInt defaults, an empty string and
            // 0.
            val ice = IceCandidate(candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"), candidate.optString("candidate"))
            // Candidates arriving before the remote description are buffered until it is set
            if (remoteId !in peersWithRemoteDescription) pendingIce.getOrPut(remoteId) { ArrayList() }.add(ice)
            else if (isCurrentPeer(remoteId, pc, peerGeneration)) pc.addIceCandidate(ice)
        }
        // Only the side with the greater id answers a restart request with a new offer
        "restart" -> if (localUserId > remoteId) requestOffer(remoteId, true)
    }
}
