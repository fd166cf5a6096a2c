// Local stand-in for the WebRTC library (org.webrtc): a plain peer-connection model. Descriptions list the local tracks
// (one "m=" section with "a=msid:<stream> <track>" each), a remote description adds/removes remote tracks, setting a local
// description gathers one host candidate, and ICE connects once both descriptions and a remote candidate are in. No media flows.
package org.webrtc

import java.util.UUID

class PeerConnection(private val observer: Observer) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState) = Unit
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) = Unit
        fun onRemoveTrack(receiver: RtpReceiver) = Unit
    }

    class IceServer(@JvmField val urls: List<String>, @JvmField val username: String, @JvmField val password: String) {
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    private val sessionId = UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE
    private var version = 0
    private var signaling = SignalingState.STABLE
    private var ice = IceConnectionState.NEW
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var ufrag = newUfrag()
    private var gatheredUfrag: String? = null
    private var remoteCandidates = 0
    private var negotiationNeeded = false
    private val senders = mutableListOf<RtpSender>()
    private val receivers = linkedMapOf<String, RtpReceiver>()

    fun signalingState() = signaling
    fun iceConnectionState() = ice
    fun getLocalDescription() = local
    fun getRemoteDescription() = remote

    /**
     * Callbacks run on the caller's thread before this method returns, while the library delivers
     * SdpObserver results asynchronously on its signaling thread. The same holds here for getStats
     * and for the candidate events of setLocalDescription.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        if (signaling == SignalingState.CLOSED) return observer.onCreateFailure("PeerConnection fechada")
        if (constraints.mandatory.any { it.getKey() == "IceRestart" && it.getValue() == "true" }) ufrag = newUfrag()
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, describe()))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        if (signaling != SignalingState.HAVE_REMOTE_OFFER) return observer.onCreateFailure("Sem oferta remota no estado $signaling")
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, describe()))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        val next = next(sdp.type, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER)
            ?: return observer.onSetFailure("Descrição local ${sdp.type} inválida no estado $signaling")
        local = sdp
        changeSignaling(next)
        observer.onSetSuccess()
        val frag = ufragOf(sdp)
        if (frag != gatheredUfrag) {
            gatheredUfrag = frag
            this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
            this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host ufrag $frag"))
            this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        }
        connectIfReady()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        // Only the v=0 prefix is checked, while the library parses the whole description and
        // rejects malformed ones.
        if (!sdp.description.startsWith("v=0")) return observer.onSetFailure("SDP inválido")
        val next = next(sdp.type, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER)
            ?: return observer.onSetFailure("Descrição remota ${sdp.type} inválida no estado $signaling")
        if (remote != null && ufragOf(remote!!) != ufragOf(sdp)) remoteCandidates = 0
        remote = sdp
        changeSignaling(next)
        var kind = ""
        val tracks = mutableListOf<Triple<String, String, String>>()
        sdp.description.lines().forEach { line ->
            if (line.startsWith("m=")) kind = line.substring(2).substringBefore(' ')
            if (line.startsWith("a=msid:")) line.removePrefix("a=msid:").split(' ').let { tracks += Triple(kind, it[0], it[1]) }
        }
        (receivers.keys - tracks.map { it.third }.toSet()).forEach { id -> receivers.remove(id)?.let(this.observer::onRemoveTrack) }
        tracks.filter { it.third !in receivers }.forEach { (trackKind, stream, id) ->
            val receiver = RtpReceiver(if (trackKind == MediaStreamTrack.VIDEO_TRACK_KIND) VideoTrack(id) else AudioTrack(id))
            receivers[id] = receiver
            this.observer.onAddTrack(receiver, arrayOf(MediaStream(stream)))
        }
        observer.onSetSuccess()
        connectIfReady()
    }

    /** False before a remote description, as in the library. */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remote == null || signaling == SignalingState.CLOSED) return false
        remoteCandidates++
        connectIfReady()
        return true
    }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        check(signaling != SignalingState.CLOSED) { "C++ addTrack failed." }
        return RtpSender(track, streamIds).also {
            senders += it
            needNegotiation()
        }
    }

    /**
     * The sender leaves the list, so the next description drops its m= section and later a=mid
     * numbers shift. Under Unified Plan the library keeps the section and only stops sending.
     */
    fun removeTrack(sender: RtpSender): Boolean = senders.remove(sender).also { if (it) needNegotiation() }

    /** Outside a stable state the event waits until the exchange in progress ends, as in the library. */
    private fun needNegotiation() {
        if (signaling == SignalingState.STABLE) observer.onRenegotiationNeeded() else negotiationNeeded = true
    }

    /**
     * Counters stay at zero: no media flows through the stand-in. Audio levels do: a sent track's own level (its
     * "media-source") and, once connected, the level of the sender's track on the receiving end.
     */
    fun getStats(callback: RTCStatsCollectorCallback) {
        val now = System.currentTimeMillis() * 1_000.0
        fun level(track: AudioTrack?) = track?.takeIf { it.enabled() }?.level ?: 0.0
        val outbound = senders.mapNotNull { it.track() }.map { "outbound-rtp" to it }
        val inbound = receivers.values.mapNotNull { it.track() }.map { "inbound-rtp" to it }
        val stats = (outbound + inbound).mapIndexed { index, (type, track) ->
            val heard = if (type == "inbound-rtp" && track is AudioTrack) mapOf("audioLevel" to if (ice == IceConnectionState.CONNECTED) level(AudioTrack.local[track.id()]) else 0.0) else emptyMap()
            RTCStats(now, type, "$type-${track.id()}", mapOf("ssrc" to index.toLong(), "kind" to track.kind(), "trackIdentifier" to track.id(),
                "bytesSent" to 0L, "packetsSent" to 0L, "bytesReceived" to 0L, "packetsReceived" to 0L, "packetsLost" to 0) + heard)
        }
        val sources = senders.mapNotNull { it.track() as? AudioTrack }.map { track ->
            RTCStats(now, "media-source", "media-source-${track.id()}", mapOf("kind" to track.kind(), "trackIdentifier" to track.id(), "audioLevel" to level(track)))
        }
        callback.onStatsDelivered(RTCStatsReport(now, (stats + sources).associateBy { it.id }))
    }

    fun close() {
        if (signaling == SignalingState.CLOSED) return
        changeSignaling(SignalingState.CLOSED)
        ice = IceConnectionState.CLOSED
        observer.onIceConnectionChange(IceConnectionState.CLOSED)
        observer.onConnectionChange(PeerConnectionState.CLOSED)
    }

    fun dispose() {
        close()
        receivers.values.forEach(RtpReceiver::dispose)
        receivers.clear()
        senders.clear()
    }

    /**
     * Only OFFER and ANSWER are accepted, so PRANSWER and ROLLBACK descriptions, which the library
     * supports, always fail here.
     */
    private fun next(type: SessionDescription.Type, offerState: SignalingState, answerState: SignalingState): SignalingState? = when {
        type == SessionDescription.Type.OFFER && (signaling == SignalingState.STABLE || signaling == offerState) -> offerState
        type == SessionDescription.Type.ANSWER && signaling == answerState -> SignalingState.STABLE
        else -> null
    }

    private fun changeSignaling(state: SignalingState) {
        if (signaling == state) return
        signaling = state
        observer.onSignalingChange(state)
        if (state == SignalingState.STABLE && negotiationNeeded) {
            negotiationNeeded = false
            observer.onRenegotiationNeeded()
        }
    }

    /**
     * Candidate contents are never examined and no checks run. The first remote candidate after
     * both descriptions moves ICE from CHECKING to CONNECTED in one call. FAILED or DISCONNECTED
     * is never reported, unlike the library.
     */
    private fun connectIfReady() {
        if (local == null || remote == null || remoteCandidates == 0 || ice == IceConnectionState.CONNECTED || signaling == SignalingState.CLOSED) return
        ice = IceConnectionState.CHECKING
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        ice = IceConnectionState.CONNECTED
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    private fun describe() = buildString {
        append("v=0\r\no=- $sessionId ${++version} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:$ufrag\r\n")
        senders.forEachIndexed { index, sender ->
            val track = sender.track() ?: return@forEachIndexed
            // Each m= section carries only kind, mid and msid, with no ice-pwd, fingerprint or
            // codecs, so the library itself would not accept this description.
            append("m=${track.kind()} 9 UDP/TLS/RTP/SAVPF 0\r\na=mid:$index\r\na=msid:${sender.streams.firstOrNull() ?: "-"} ${track.id()}\r\n")
        }
    }

    private fun ufragOf(sdp: SessionDescription) = sdp.description.lines().firstOrNull { it.startsWith("a=ice-ufrag:") }?.removePrefix("a=ice-ufrag:")

    private fun newUfrag() = UUID.randomUUID().toString().take(8)
}
