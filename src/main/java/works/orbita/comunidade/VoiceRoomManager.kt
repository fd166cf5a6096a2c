/*
 * Runs one voice room at a time, either a community voice channel or a direct call, and separately
 * watches who sits in a community's voice channels. connect resets the state, starts the
 * microphone track and the telemetry monitor, and fetches ICE servers. It then opens a realtime
 * room: presence there decides which WebRTC peer connections exist, and "voice-signal" broadcasts
 * carry offers, answers, ICE candidates and restart requests. WebRTC callbacks are moved onto the
 * main-thread scope, and signal handling runs under signalMutex. The roomGeneration and
 * observedLobbyGeneration counters make callbacks left over from an older room or lobby do
 * nothing.
 */
package works.orbita.comunidade

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/** Empty SdpObserver; the suspend helpers in PeerConnectionDescriptions.kt override what they wait for. */
open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription?) = Unit
    override fun onSetSuccess() = Unit
    override fun onCreateFailure(error: String?) = Unit
    override fun onSetFailure(error: String?) = Unit
}

/** A member whose audio level (0 to 1) reaches this shows as speaking ("Falando"). */
private const val SPEAKING_LEVEL = 0.05

/**
 * One voice room at a time (a community voice channel or a direct call): presence and signalling over
 * SupabaseRealtimeClient, one WebRTC peer connection per other member, and the lobby occupancy of a
 * community's voice channels.
 */
class VoiceRoomManager(context: Context) {
    /**
     * Groups the capturer, source, capture helper and track of one local video feed, so stopVideo
     * can dispose them together.
     */
    private class LocalVideo(val capturer: VideoCapturer, val source: VideoSource, val helper: SurfaceTextureHelper, val track: VideoTrack)

    private val context = context.applicationContext
    /**
     * Internal so helpers in other files of the package can update the state; the UI reads only
     * the read-only state below.
     */
    internal val _state = MutableStateFlow(VoiceRoomState())
    val state: StateFlow<VoiceRoomState> = _state.asStateFlow()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling its siblings. Dispatchers.Main runs
     * every launched block on the main thread, and the handler receives uncaught failures.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + VoiceRoomExceptionHandler(this))
    private val realtimeUrl = context.getString(R.string.orbita_realtime_url)
    private val anonKey = context.getString(R.string.orbita_anon_key)
    private val telemetryUrl = context.getString(R.string.orbita_telemetry_url)
    private val http = OkHttpClient()
    private val audioManager = context.getSystemService(AudioManager::class.java)!!
    private val sounds by lazy { VoicePresenceSoundPlayer(this.context) }
    private val cues = VoicePresenceCues()
    private val eglBase by lazy { EglBase.create() }
    val eglContext: EglBase.Context get() = eglBase.eglBaseContext
    /**
     * Built on first use. PeerConnectionFactory.initialize runs inside the lazy block, so it runs
     * once, before the first factory is created. Encoders and decoders share the EGL context that
     * renderers use.
     */
    private val factory by lazy {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this.context).createInitializationOptions())
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
            .createPeerConnectionFactory()
    }

    internal var session: OrbitaSession? = null
    private var profile: OrbitaProfile? = null
    private var roomServerId: String? = null
    internal var realtime: SupabaseRealtimeClient? = null
    /**
     * Incremented by every connect and leave. A coroutine or callback compares the value it
     * captured with this one and drops its work when they differ.
     */
    private val roomGeneration = AtomicLong()
    /**
     * A fresh UUID for each connect, published in presence so two sessions of the same user can be
     * told apart.
     */
    private var roomSessionId = ""
    private var connectedAt = 0L
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    /**
     * Keyed by remote user id. A PeerConnection kept in peers is the current one for that member;
     * the observer checks identity against it.
     */
    internal val peers = mutableMapOf<String, PeerConnection>()
    internal val peersWithRemoteDescription = mutableSetOf<String>()
    internal val pendingIce = mutableMapOf<String, MutableList<IceCandidate>>()
    internal val remoteTrackSources = mutableMapOf<String, Map<String, String>>()
    /**
     * Per remote member, the RtpSender for each of "audio", "camera" and "screen", kept so
     * stopVideo can remove exactly the right sender.
     */
    private val senders = mutableMapOf<String, MutableMap<String, RtpSender>>()
    /**
     * Serialises signal handling, offer requests, renegotiation and ICE-failure recovery, so two
     * of them never interleave at a suspension point.
     */
    private val signalMutex = Mutex()
    internal var communicationsMonitor: CommunicationsMonitor? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var camera: LocalVideo? = null
    private var screen: LocalVideo? = null
    private var settleJob: Job? = null
    private var audioCallbackRegistered = false
    private val renderers = mutableMapOf<SurfaceViewRenderer, VideoTrack>()

    private var lobby: SupabaseRealtimeClient? = null
    private var lobbySession: OrbitaSession? = null
    /**
     * Counter for lobby observation that works like roomGeneration; it is bumped on every observe
     * or stop call.
     */
    internal val observedLobbyGeneration = AtomicLong()
    internal var observedLobbyServerId: String? = null

    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) = refreshAudioOutputsOnAdded()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) = refreshAudioOutputsOnRemoved()
    }

    /**
     * The stored sessions are replaced only when the user id matches, so a token refresh for
     * another account cannot switch identity. Both realtime clients get the new token in every
     * case.
     */
    fun updateSession(session: OrbitaSession) {
        if (this.session?.userId == session.userId) this.session = session
        if (lobbySession?.userId == session.userId) lobbySession = session
        realtime?.updateAccessToken(session.accessToken)
        lobby?.updateAccessToken(session.accessToken)
    }

    /**
     * A community channel joins its server's lobby topic, so presence for all that server's
     * channels arrives together and onRoomPresence picks out this channel.
     */
    fun join(session: OrbitaSession, profile: OrbitaProfile, channel: OrbitaChannel) =
        connect(session, profile, "voice-lobby:${channel.serverId}", channel.serverId, channel.id, channel.name, null)

    /**
     * A direct call gets its own topic, no server id, and the channel id "call:<callId>", which
     * also marks the state as a direct call through directCallId.
     */
    fun joinDirect(session: OrbitaSession, profile: OrbitaProfile, callId: String, name: String) =
        connect(session, profile, "voice-call:$callId", null, "call:$callId", name, callId)

    private fun connect(session: OrbitaSession, profile: OrbitaProfile, topic: String, serverId: String?, channelId: String, channelName: String, callId: String?) {
        // Joining while already in a room first tears the old room down completely, which also
        // bumps the generation.
        if (_state.value.channelId != null) leave()
        this.session = session
        this.profile = profile
        roomServerId = serverId
        // Captured here and checked after the ICE fetch. A leave or another connect during the
        // fetch stops this room from opening.
        val generation = roomGeneration.incrementAndGet()
        roomSessionId = UUID.randomUUID().toString()
        connectedAt = System.currentTimeMillis()
        _state.value = _state.value.copy(
            channelId = channelId, channelName = channelName, connecting = true, connected = false,
            directCallId = callId, participants = emptyList(), videoTracks = emptyList(), error = null,
        )
        // The local member is listed at once, before any presence arrives, so the UI shows the
        // user in the room while it connects.
        _state.value = _state.value.copy(participants = listOf(localParticipant()))
        startAudio()
        // The monitor gets lambdas rather than values, so it always reads the current token and a
        // fresh snapshot.
        communicationsMonitor = CommunicationsMonitor(scope, channelId, callId != null, { this.session?.accessToken }, { joinMonitoringSnapshot() }, telemetryUrl)
            .also { it.start() }
        scope.launch {
            // A failed fetch gives an empty list, and peers are then built with no STUN or TURN
            // servers.
            iceServers = runCatching { fetchIceServers(session) }.getOrDefault(emptyList())
            if (generation == roomGeneration.get()) openRoom(generation, topic)
        }
    }

    private fun openRoom(generation: Long, topic: String) {
        val current = session ?: return
        // Every realtime callback goes through this wrapper, so events from a client opened for an
        // older generation are dropped.
        fun room(block: suspend () -> Unit) = scope.launch { if (generation == roomGeneration.get()) block() }
        realtime = SupabaseRealtimeClient(
            realtimeUrl, anonKey, topic, current.accessToken, current.userId,
            onReady = {
                room {
                    _state.value = _state.value.copy(connecting = false, connected = true, error = null)
                    cues.connected()?.let(sounds::play)
                    trackPresence()
                }
            },
            onBroadcast = { event, payload -> if (event == "voice-signal") room { signalMutex.withLock { onSignal(payload, generation) } } },
            onPresence = { metas -> room { onRoomPresence(metas, generation) } },
            onFailure = { message ->
                room {
                    Log.w("OrbitaVoice", "Sala em tempo real indisponível: $message")
                    _state.value = _state.value.copy(error = "A conexão da sala caiu. Reconectando...")
                    cues.resynchronizing()
                    // After 3 seconds the old client is closed and a new one opened with the same
                    // generation, unless leave or connect has moved the generation on in the
                    // meantime.
                    delay(3_000)
                    if (generation == roomGeneration.get()) {
                        realtime?.close()
                        openRoom(generation, topic)
                    }
                }
            },
        ).also { it.connect() }
    }

    /**
     * Wraps OkHttp's asynchronous call in a suspend function. IceServersCallback resumes the
     * continuation, and the cancellation handler is registered before the call is enqueued.
     */
    private suspend fun fetchIceServers(session: OrbitaSession): List<PeerConnection.IceServer> =
        suspendCancellableCoroutine { cont ->
            val call = http.newCall(
                Request.Builder().url("${realtimeUrl.trimEnd('/')}/functions/v1/ice-servers")
                    .header("apikey", anonKey).header("Authorization", "Bearer ${session.accessToken}").build(),
            )
            cont.invokeOnCancellation(CallCanceller(call))
            call.enqueue(IceServersCallback(cont))
        }

    /**
     * Built from the current session, profile and state. A missing session or profile gives empty
     * strings, not null.
     */
    private fun localParticipant(): VoiceParticipant {
        val current = _state.value
        return VoiceParticipant(
            userId = session?.userId.orEmpty(),
            displayName = profile?.displayName.orEmpty(),
            avatarUrl = profile?.avatarUrl,
            muted = current.muted,
            isLocal = true,
            cameraOn = current.cameraOn,
            sharingScreen = current.sharingScreen,
        )
    }

    /**
     * Publishes the local member's presence. It is called on ready and after any change to mute,
     * camera or screen while connected, so the others see the change.
     */
    private fun trackPresence() {
        val current = session ?: return
        val state = _state.value
        realtime?.track(
            JSONObject().put("user_id", current.userId).put("server_id", roomServerId).put("channel_id", state.channelId)
                .put("display_name", profile?.displayName).put("avatar_url", profile?.avatarUrl).put("muted", state.muted)
                .put("camera_on", state.cameraOn).put("sharing_screen", state.sharingScreen)
                .put("connected_at", connectedAt).put("session_id", roomSessionId),
        )
    }

    /**
     * Missing fields fall back to the opt* defaults (empty string, false, 0), and a blank avatar
     * becomes null.
     */
    private fun lobbyPresence(meta: JSONObject) = VoiceLobbyPresence(
        userId = meta.optString("user_id"),
        channelId = meta.optString("channel_id"),
        displayName = meta.optString("display_name"),
        avatarUrl = meta.optString("avatar_url").ifBlank { null },
        muted = meta.optBoolean("muted"),
        connectedAt = meta.optLong("connected_at"),
        sessionId = meta.optString("session_id"),
    )

    /**
     * Rebuilds the participant list from the full presence set: local first, then the remote
     * members in this channel.
     */
    private fun onRoomPresence(metas: List<JSONObject>, generation: Long) {
        val current = session ?: return
        val channelId = _state.value.channelId ?: return
        // associateBy keeps the last meta for each user id, so if a user has two entries the later
        // one's camera and screen flags win.
        val byUser = metas.associateBy { it.optString("user_id") }
        val remote = buildVoiceRoomOccupancy(metas.map(::lobbyPresence), current.userId)[channelId].orEmpty()
            .filterNot { it.isLocal }
            .map { it.copy(cameraOn = byUser[it.userId]?.optBoolean("camera_on") == true, sharingScreen = byUser[it.userId]?.optBoolean("sharing_screen") == true) }
        val remoteIds = remote.map { it.userId }.toSet()
        _state.value = _state.value.copy(participants = listOf(localParticipant()) + remote)
        // Presence sounds are chosen from the set of remote ids and the current elapsed time, and
        // then pending departures are timed.
        cues.update(remoteIds, SystemClock.elapsedRealtime()).forEach(sounds::play)
        scheduleCueSettle()
        (peers.keys - remoteIds).forEach(::closePeer)
        // The member with the greater id makes the first offer.
        remoteIds.filter { it !in peers && current.userId > it }.forEach { remoteId ->
            createPeer(remoteId)
            // The offer request runs later under the mutex and re-checks the generation, because
            // the room may have been left by the time it runs.
            scope.launch { signalMutex.withLock { if (generation == roomGeneration.get()) requestOffer(remoteId) } }
        }
    }

    /**
     * Runs once at the cue set's next departure time and then reschedules itself, until
     * nextDepartureAtMs returns null. Each call cancels the previously scheduled job.
     */
    private fun scheduleCueSettle() {
        val at = cues.nextDepartureAtMs() ?: return
        settleJob?.cancel()
        settleJob = scope.launch {
            // A time already past gives a zero or negative delay, which returns immediately, so
            // overdue departures settle at once.
            delay(at - SystemClock.elapsedRealtime())
            cues.settle(SystemClock.elapsedRealtime()).forEach(sounds::play)
            scheduleCueSettle()
        }
    }

    /**
     * Ignores any signal not addressed to the local user or without a sender.
     */
    private suspend fun onSignal(payload: JSONObject, generation: Long) {
        val current = session ?: return
        val from = payload.optString("from")
        if (payload.optString("to") != current.userId || from.isBlank()) return
        // Keeps the sender's map of track id to "camera" or "screen", used later to label that
        // member's video tracks in the stats.
        payload.optJSONObject("sources")?.let { sources -> remoteTrackSources[from] = sources.keys().asSequence().associateWith(sources::getString) }
        // An unknown sender gets a new peer only for "offer" or "ice". An "answer" or "restart"
        // from a member with no peer is dropped.
        val pc = peers[from] ?: (if (payload.optString("type") in setOf("offer", "ice")) createPeer(from) else null) ?: return
        // Failures are logged and swallowed, so one bad signal does not stop the following ones.
        runCatching { handleSignalConnection(pc, payload, from, generation, current.userId) }
            .onFailure { Log.w("OrbitaVoice", "Sinal de voz ignorado de $from: ${it.message}") }
    }

    /**
     * True only if no leave or connect has happened since peerGeneration was captured and pc is
     * still the peer stored for that member.
     */
    internal fun isCurrentPeer(remoteId: String, pc: PeerConnection, peerGeneration: Long): Boolean =
        roomGeneration.get() == peerGeneration && peers[remoteId] === pc

    /**
     * Applies and discards the candidates held for that member.
     */
    internal fun flushPendingIce(remoteId: String, pc: PeerConnection) {
        pendingIce.remove(remoteId)?.forEach { pc.addIceCandidate(it) }
    }

    /**
     * Every description carries the ids of the local camera and screen tracks, so the receiver can
     * tell the two video feeds apart.
     */
    internal fun sendDescription(remoteId: String, type: String, description: SessionDescription) {
        val sources = JSONObject()
        camera?.let { sources.put(it.track.id(), "camera") }
        screen?.let { sources.put(it.track.id(), "screen") }
        realtime?.broadcast(
            "voice-signal",
            JSONObject().put("from", session?.userId).put("to", remoteId).put("type", type)
                .put("sdp", JSONObject().put("type", type).put("sdp", description.description)).put("sources", sources),
        )
    }

    /** A restart is offered by the member with the greater id; the other one asks for it. */
    internal suspend fun requestOffer(remoteId: String, restart: Boolean = false) {
        // Nothing happens if the peer was closed or the session is gone.
        val pc = peers[remoteId] ?: return
        val localId = session?.userId ?: return
        // Example: local "a" and remote "b" gives "a" < "b", so "a" sends a "restart" request and
        // "b", as the greater id, makes the ICE-restart offer.
        if (restart && localId < remoteId) {
            realtime?.broadcast("voice-signal", JSONObject().put("from", localId).put("to", remoteId).put("type", "restart"))
            return
        }
        val generation = roomGeneration.get()
        val offer = pc.createOfferSuspend(MediaConstraints().apply { if (restart) mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true")) })
        // Checked after each suspending step, because closePeer or leave may have run while the
        // offer was being created or set.
        if (!isCurrentPeer(remoteId, pc, generation)) return
        pc.setLocal(offer)
        if (isCurrentPeer(remoteId, pc, generation)) sendDescription(remoteId, "offer", offer)
    }

    /**
     * Returns the existing peer when there is one. It returns null only if the factory fails to
     * create a connection.
     */
    private fun createPeer(remoteId: String): PeerConnection? {
        peers[remoteId]?.let { return it }
        // The observer is built before the connection exists, so its callbacks read the connection
        // through this reference, and compare it with peers[remoteId] to ignore a replaced peer.
        val ref = AtomicReference<PeerConnection>()
        val config = PeerConnection.RTCConfiguration(iceServers).apply { sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN }
        val pc = factory.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onSignalingChange(newState: PeerConnection.SignalingState?) = Unit
            // WebRTC calls the observer on its own threads. Each callback launches onto the main
            // scope so the shared maps and the state are touched only there.
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                scope.launch {
                    markIceConnectionChanged(remoteId, ref)
                    if (newState == PeerConnection.IceConnectionState.FAILED) signalMutex.withLock { iceFailedReconnect(remoteId, ref) }
                }
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) = Unit
            override fun onIceCandidate(candidate: IceCandidate) {
                scope.launch { sendIceCandidate(remoteId, ref, candidate) }
            }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
            override fun onAddStream(stream: MediaStream?) = Unit
            override fun onRemoveStream(stream: MediaStream?) = Unit
            override fun onDataChannel(channel: DataChannel?) = Unit
            override fun onRenegotiationNeeded() {
                // The first exchange is started by the member with the greater id (onRoomPresence).
                scope.launch { signalMutex.withLock { if (remoteId in peersWithRemoteDescription) renegotiationOffer(remoteId, ref) } }
            }
            // Video tracks are added to the state for rendering; any other kind is handled as
            // audio and enabled.
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>?) {
                val track = receiver.track() ?: return
                scope.launch {
                    if (track.kind() == MediaStreamTrack.VIDEO_TRACK_KIND) addRemoteVideoTrack(remoteId, ref, track, streams)
                    else enableRemoteAudioTrack(remoteId, ref, track)
                }
            }
            override fun onRemoveTrack(receiver: RtpReceiver) {
                val trackId = receiver.track()?.id() ?: return
                scope.launch {
                    // Ignores removals from a peer that has since been closed or replaced.
                    if (peers[remoteId] !== ref.get()) return@launch
                    _state.value = _state.value.copy(videoTracks = _state.value.videoTracks.filterNot { it.userId == remoteId && it.track.id() == trackId })
                }
            }
        }) ?: return null
        ref.set(pc)
        peers[remoteId] = pc
        val localId = session?.userId.orEmpty()
        // Tracks that exist when the peer is made are added now; video started later is added to
        // every peer by startVideo. Stream ids carry the local user id, prefixed by the kind.
        audioTrack?.let { senders.getOrPut(remoteId) { mutableMapOf() }["audio"] = pc.addTrack(it, listOf("orbita-$localId")) }
        camera?.let { senders.getOrPut(remoteId) { mutableMapOf() }["camera"] = pc.addTrack(it.track, listOf("camera-$localId")) }
        screen?.let { senders.getOrPut(remoteId) { mutableMapOf() }["screen"] = pc.addTrack(it.track, listOf("screen-$localId")) }
        return pc
    }

    /**
     * The bookkeeping and that member's video tiles are cleared even when no connection is stored,
     * so the call is harmless for an unknown id.
     */
    private fun closePeer(remoteId: String) {
        peersWithRemoteDescription -= remoteId
        pendingIce -= remoteId
        remoteTrackSources -= remoteId
        senders -= remoteId
        _state.value = _state.value.copy(videoTracks = _state.value.videoTracks.filterNot { it.userId == remoteId })
        val pc = peers.remove(remoteId) ?: return
        pc.close()
        // Disposed a moment later, after the screens have let go of its remote tracks.
        scope.launch { delay(2_000); pc.dispose() }
    }

    private fun startAudio() {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // The flag keeps the device callback from being registered twice across rooms;
        // ensureSystemAudioReleased clears it.
        if (!audioCallbackRegistered) audioManager.registerAudioDeviceCallback(audioDeviceCallback, null)
        audioCallbackRegistered = true
        audioSource = factory.createAudioSource(MediaConstraints())
        // The new track starts disabled when the user was muted, because leave keeps the muted
        // flag.
        audioTrack = factory.createAudioTrack("audio-${UUID.randomUUID()}", audioSource).also { it.setEnabled(!_state.value.muted) }
        refreshAudioOutputs()
    }

    internal fun refreshAudioOutputs() {
        // From API 31, only devices usable for communication are listed; earlier versions list
        // every output device.
        val devices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.availableCommunicationDevices
        else audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        val outputs = devices.map { device ->
            val kind = when (device.type) {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioOutputKind.PHONE
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioOutputKind.SPEAKER
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> AudioOutputKind.BLUETOOTH
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> AudioOutputKind.WIRED_HEADSET
                AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> AudioOutputKind.USB
                else -> AudioOutputKind.OTHER
            }
            val name = when (kind) {
                AudioOutputKind.PHONE -> "Telefone"
                AudioOutputKind.SPEAKER -> "Alto-falante"
                AudioOutputKind.BLUETOOTH -> "Bluetooth"
                AudioOutputKind.WIRED_HEADSET -> "Fone com fio"
                AudioOutputKind.USB -> "USB"
                AudioOutputKind.OTHER -> "Outra saída"
            }
            // The product name is kept only when it is not blank, so the UI can fall back to the
            // label above.
            AudioOutputOption(device.id, name, device.productName?.toString()?.ifBlank { null }, kind)
        }
        val selected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.communicationDevice?.id
        else outputs.firstOrNull { (it.kind == AudioOutputKind.SPEAKER) == audioManager.isSpeakerphoneOn }?.id
        // If nothing matches, the previous selection is kept rather than cleared.
        _state.value = _state.value.copy(audioOutputs = outputs, selectedAudioOutputId = selected ?: _state.value.selectedAudioOutputId)
    }

    /**
     * Ids not in the current list are ignored. Before API 31 only the speaker choice is honoured,
     * so any non-speaker option simply turns speakerphone off.
     */
    fun selectAudioOutput(id: Int) {
        val option = _state.value.audioOutputs.firstOrNull { it.id == id } ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.availableCommunicationDevices.firstOrNull { it.id == id }?.let(audioManager::setCommunicationDevice)
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = option.kind == AudioOutputKind.SPEAKER
        }
        _state.value = _state.value.copy(selectedAudioOutputId = id)
    }

    fun ensureSystemAudioReleased() {
        // Does nothing while a room is active, so the communication mode stays set during a call.
        if (_state.value.channelId != null) return
        if (audioCallbackRegistered) audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
        audioCallbackRegistered = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice()
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    fun setMuted(muted: Boolean) {
        audioTrack?.setEnabled(!muted)
        _state.value = _state.value.copy(muted = muted, participants = _state.value.participants.map { if (it.isLocal) it.copy(muted = muted) else it })
        // Presence is re-published only when connected; while connecting, onReady publishes the
        // current mute state.
        if (_state.value.connected) trackPresence()
    }

    fun toggleMute() = setMuted(!_state.value.muted)

    fun toggleCamera() {
        if (_state.value.channelId == null) return
        // The camera works as a toggle: a running camera is stopped and cleared, and nothing new
        // is started.
        if (camera != null) {
            stopVideo(camera, "camera")
            camera = null
            updateLocalVideo(cameraOn = false)
            return
        }
        val enumerator = Camera2Enumerator(context)
        // Prefers a front-facing camera, then any camera, else reports an error and leaves the
        // camera off.
        val name = enumerator.deviceNames.firstOrNull(enumerator::isFrontFacing) ?: enumerator.deviceNames.firstOrNull() ?: run {
            _state.value = _state.value.copy(error = "Nenhuma câmera disponível.")
            return
        }
        camera = startVideo(enumerator.createCapturer(name, null), false, "camera", 1280, 720)
        updateLocalVideo(cameraOn = true)
    }

    fun startScreenShare(data: Intent) {
        if (screen != null || _state.value.channelId == null) return
        // Ignored while a share is running or outside a room. ScreenCaptureCallback receives the
        // projection's callbacks.
        screen = startVideo(ScreenCapturerAndroid(data, ScreenCaptureCallback(this)), true, "screen", 1280, 720)
        updateLocalVideo(sharingScreen = true)
    }

    fun stopScreenShare() {
        // Also called from the projection's onStop, off the main thread.
        scope.launch {
            // Reading and clearing the field inside the launched block means that if two stop
            // calls race, only the first one finds a feed to stop.
            val video = screen ?: return@launch
            screen = null
            stopVideo(video, "screen")
            updateLocalVideo(sharingScreen = false)
        }
    }

    /**
     * Captures at the given size and 30 fps, adds the track to every existing peer, and lists it
     * as a local tile. Each addTrack change prompts WebRTC to request renegotiation.
     */
    private fun startVideo(capturer: VideoCapturer, screencast: Boolean, source: String, width: Int, height: Int): LocalVideo {
        val helper = SurfaceTextureHelper.create("$source-capture", eglContext)
        val videoSource = factory.createVideoSource(screencast)
        capturer.initialize(helper, context, videoSource.capturerObserver)
        capturer.startCapture(width, height, 30)
        val video = LocalVideo(capturer, videoSource, helper, factory.createVideoTrack("$source-${UUID.randomUUID()}", videoSource))
        val localId = session?.userId.orEmpty()
        peers.forEach { (remoteId, pc) -> senders.getOrPut(remoteId) { mutableMapOf() }[source] = pc.addTrack(video.track, listOf("$source-$localId")) }
        _state.value = _state.value.copy(videoTracks = _state.value.videoTracks + VoiceVideoTrack(localId, source, video.track, local = true))
        return video
    }

    private fun stopVideo(video: LocalVideo?, source: String) {
        video ?: return
        // Only the senders for this source are removed; audio and the other video source stay.
        peers.forEach { (remoteId, pc) -> senders[remoteId]?.remove(source)?.let(pc::removeTrack) }
        _state.value = _state.value.copy(videoTracks = _state.value.videoTracks.filterNot { it.local && it.source == source })
        runCatching { video.capturer.stopCapture() }
        scope.launch {
            // Disposal waits one second after capture stops, and objects are released in the order
            // track, then source, then helper.
            delay(1_000)
            video.capturer.dispose()
            video.track.dispose()
            video.source.dispose()
            video.helper.dispose()
        }
    }

    /**
     * Defaults keep the current value, so a call that names only one flag leaves the other one as
     * it is.
     */
    private fun updateLocalVideo(cameraOn: Boolean = _state.value.cameraOn, sharingScreen: Boolean = _state.value.sharingScreen) {
        _state.value = _state.value.copy(
            cameraOn = cameraOn,
            sharingScreen = sharingScreen,
            participants = _state.value.participants.map { if (it.isLocal) it.copy(cameraOn = cameraOn, sharingScreen = sharingScreen) else it },
        )
        if (_state.value.connected) trackPresence()
    }

    fun leave() {
        // A second call, or a call with no room, does nothing.
        if (_state.value.channelId == null && realtime == null) return
        // Bumped first, so any callback or launched block still pending for this room sees a stale
        // generation and gives up.
        roomGeneration.incrementAndGet()
        cues.leave()?.let(sounds::play)
        settleJob?.cancel()
        communicationsMonitor?.stop()
        communicationsMonitor = null
        realtime?.close()
        realtime = null
        peers.keys.toList().forEach(::closePeer)
        stopVideo(camera, "camera")
        stopVideo(screen, "screen")
        camera = null
        screen = null
        audioTrack?.dispose()
        audioSource?.dispose()
        audioTrack = null
        audioSource = null
        // A fresh state keeps only the mute choice and the lobby occupancy, which belongs to lobby
        // observation rather than to the room.
        _state.value = VoiceRoomState(muted = _state.value.muted, roomOccupants = _state.value.roomOccupants)
        ensureSystemAudioReleased()
    }

    /**
     * Collects stats from every peer for telemetry and, as a side effect, updates each
     * participant's speaking flag.
     */
    internal suspend fun monitoringSnapshot(): JSONObject {
        val tracks = JSONArray()
        // The loudest audio heard from each member (received) and from oneself (the sent source) since the last sample.
        val levels = mutableMapOf<String, Double>()
        // Iterates over a copy, because awaitStats suspends and peers may change in the meantime.
        peers.toMap().forEach { (remoteId, pc) ->
            val report = pc.awaitStats() ?: return@forEach
            // Labels each track: audio is "audio"; video uses the source the sender announced, or
            // else "screen" or "camera" judged by the track id prefix.
            communicationsMonitor?.parse(report, remoteId) { trackId, _, kind ->
                if (kind == "audio") "audio" else remoteTrackSources[remoteId]?.get(trackId) ?: if (trackId.startsWith("screen")) "screen" else "camera"
            }?.forEach { tracks.put(it) }
            report.statsMap.values.filter { it.members["kind"] == "audio" }.forEach { item ->
                val userId = when (item.type) { "inbound-rtp" -> remoteId; "media-source" -> session?.userId; else -> null } ?: return@forEach
                val level = (item.members["audioLevel"] as? Number)?.toDouble() ?: return@forEach
                // Keeps the maximum. Example: levels 0.02 and 0.07 for one member give 0.07, which
                // is at least 0.05, so that member shows as speaking.
                levels[userId] = maxOf(levels[userId] ?: 0.0, level)
            }
        }
        // Members with no level reported count as 0.0 and so are not speaking.
        _state.value = _state.value.copy(participants = _state.value.participants.map { it.copy(speaking = (levels[it.userId] ?: 0.0) >= SPEAKING_LEVEL) })
        return JSONObject()
            .put("background", !ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
            .put("online", _state.value.connected)
            .put("transport", "p2p")
            .put("peers", peers.size)
            .put("tracks", tracks)
    }

    fun observeServerLobby(session: OrbitaSession, serverId: String) {
        // Each call starts a new generation, so presence and failure events from a previous lobby
        // client are ignored.
        val generation = observedLobbyGeneration.incrementAndGet()
        // Occupancy is cleared only when switching servers, so reconnecting to the same server
        // does not blank the list.
        if (observedLobbyServerId != serverId) _state.value = _state.value.copy(roomOccupants = emptyMap())
        observedLobbyServerId = serverId
        lobbySession = session
        lobby?.close()
        lobby = SupabaseRealtimeClient(
            realtimeUrl, anonKey, "voice-lobby:$serverId", session.accessToken,
            onReady = {},
            onBroadcast = { _, _ -> },
            onPresence = { metas -> scope.launch { applyObservedLobbyOccupancy(generation, serverId, metas, lobbySession ?: session) } },
            onFailure = { message -> scope.launch { logObservedLobbyFailure(generation, message) } },
        ).also { it.connect() }
    }

    /**
     * Reconnects after 3 seconds with the latest session, only if no newer observe or stop
     * happened in between.
     */
    internal fun scheduleObservedLobbyReconnect(generation: Long) {
        scope.launch {
            delay(3_000)
            val current = lobbySession ?: return@launch
            val serverId = observedLobbyServerId ?: return@launch
            if (observedLobbyGeneration.get() == generation) observeServerLobby(current, serverId)
        }
    }

    fun stopObservingServerLobby() {
        // Bumping the generation makes any pending reconnect or presence update from the closed
        // client do nothing.
        observedLobbyGeneration.incrementAndGet()
        observedLobbyServerId = null
        lobby?.close()
        lobby = null
        _state.value = _state.value.copy(roomOccupants = emptyMap())
    }

    internal fun updateRoomOccupancy(metas: List<JSONObject>, channelServerId: String, localUserId: String) {
        // A meta without server_id defaults to channelServerId and is kept; only metas naming
        // another server are dropped.
        val presences = metas.filter { it.optString("server_id", channelServerId) == channelServerId }.map(::lobbyPresence)
        _state.value = _state.value.copy(roomOccupants = buildVoiceRoomOccupancy(presences, localUserId))
    }

    fun createRendererView(context: Context, trackId: String): SurfaceViewRenderer =
        SurfaceViewRenderer(context).also { renderer ->
            renderer.init(eglContext, null)
            // Only the local camera is mirrored; remote video and screen shares are shown as
            // received.
            renderer.setMirror(_state.value.videoTracks.any { it.local && it.source == "camera" && it.track.id() == trackId })
        }

    fun attachTrackToRenderer(trackId: String, renderer: SurfaceViewRenderer) {
        // Unknown track ids are ignored. The pairing is recorded so disposeRendererView can detach
        // the sink later.
        val track = _state.value.videoTracks.firstOrNull { it.track.id() == trackId }?.track ?: return
        track.addSink(renderer)
        renderers[renderer] = track
    }

    fun disposeRendererView(renderer: SurfaceViewRenderer) {
        // Removing the sink is wrapped in runCatching, so a failure there does not propagate to
        // the caller.
        renderers.remove(renderer)?.let { runCatching { it.removeSink(renderer) } }
    }
}
