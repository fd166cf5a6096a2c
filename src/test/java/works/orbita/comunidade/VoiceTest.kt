/*
 * Exercises voice rooms through the UI and through VoiceRoomManager directly. The second member is
 * another VoiceRoomManager in the same process that signs in and joins the same channel over the
 * backend. The first two tests sign in on screen, open the voice channel and follow joining,
 * speaking, muting, push-to-talk, video, screen share, audio output and leaving. They check the
 * second manager's view, VoiceCallService starts and stops, presence sounds and stored telemetry.
 * The others cover a refused microphone, the notification's disconnect action, ICE settings
 * without servers, and signalling for stale peers and early candidates. Private fields are reached
 * by reflection to feed Robolectric's shadows.
 */
package works.orbita.comunidade

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.SoundPool
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.annotation.Config
import stubs.backend.BackendStub

private const val SERVER = "aaaaaaaa-0000-4000-8000-000000000001"
/**
 * The voice channel every test joins; its id is the key read in roomOccupants and matched against
 * the room_id of telemetry batches.
 */
private val SALA = OrbitaChannel("dddddddd-0000-4000-8000-000000000003", SERVER, "Sala de Voz", null, "voice", 2)

/** Voice channels and call telemetry through the screens; bruno is a second VoiceRoomManager on the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class VoiceTest {
    // Outermost rule, so the backend is up before the startup provider runs and the activity
    // launches.
    @get:Rule(order = 0) val backend = BackendRule()
    /** Robolectric starts no provider of the manifest: this starts androidx.startup's, as Android does before the activity. */
    @get:Rule(order = 1) val startup = object : ExternalResource() {
        override fun before() { Robolectric.setupContentProvider(InitializationProvider::class.java) }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val voice get() = (app as OrbitaApplication).voiceRoomManager

    // Counts the active-microphone icons in the unmerged tree; the test expects one per member
    // drawn in the room.
    private fun mics() = compose.onAllNodesWithContentDescription("Microfone ativo", useUnmergedTree = true).fetchSemanticsNodes().size
    /** Also runs the main looper: the second member's state changes recompose nothing. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    // Waits, with the looper running, for a node whose text equals the given one, or contains it
    // when substring is true.
    private fun waitText(text: String, substring: Boolean = false) =
        until { compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    // Signs the second member in with the app's own API, blocking the test thread, then joins SALA
    // with a fresh manager and a profile holding only id and name; callers must call leave on it
    // themselves.
    private fun bruno(): VoiceRoomManager {
        val session = runBlocking { OrbitaApi(app).signIn("bruno@orbita.local", "senha12345") }
        return VoiceRoomManager(app).apply { join(session, OrbitaProfile(session.userId, "Bruno Lima", null, null, null), SALA) }
    }

    private fun signInAndOpenSala() {
        waitText("E-mail")
        compose.onNodeWithText("E-mail").performTextInput("ana@orbita.local")
        compose.onNodeWithText("Senha").performTextInput("senha12345")
        compose.onNodeWithText("Acessar").performClick()
        // Substring match, so the server name may be only part of a longer text.
        waitText("Órbita Central", true)
        compose.onNodeWithContentDescription("Abrir menu").performClick()
        waitText("Sala de Voz")
        compose.onNodeWithText("Sala de Voz").performClick()
        waitText("ENTRAR NA SALA")
    }

    // Reaches the SoundPool inside the manager's presence sound player by reflection: the field
    // holds the Lazy behind the sounds property, and reading value creates the player if it does
    // not exist yet.
    private fun pool(manager: VoiceRoomManager): SoundPool {
        val sounds = VoiceRoomManager::class.java.getDeclaredField("sounds\$delegate").apply { isAccessible = true }.get(manager) as Lazy<*>
        return VoicePresenceSoundPlayer::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(sounds.value) as SoundPool
    }

    @Test fun joinTalkAndLeaveFromTheVoiceScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signInAndOpenSala()
        compose.onNodeWithText("ENTRAR NA SALA").performClick()
        waitText("Voz conectada • 1 participante")
        // Joining must have started VoiceCallService with the channel's name as its extra.
        assertEquals("Sala de Voz", shadowOf(app).nextStartedService.getStringExtra(VoiceCallService.EXTRA_CHANNEL))
        val sounds = shadowOf(pool(voice))
        // Both presence samples are reported loaded to the shadow pool, and the plays recorded so
        // far are cleared, so the checks below see only sounds caused by the other member.
        sounds.notifyResourceLoaded(R.raw.voice_member_join_053a2fe6, true)
        sounds.notifyResourceLoaded(R.raw.voice_member_leave_005623da, true)
        sounds.clearPlayed()

        val other = bruno()
        waitText("Voz conectada • 2 participantes")
        // The drawer's occupancy of the room (lobby observer): both members, drawn under "Sala de Voz".
        until { voice.state.value.roomOccupants[SALA.id]?.map { it.displayName } == listOf("Ana Souza", "Bruno Lima") && mics() == 2 }
        assertTrue(sounds.wasResourcePlayed(R.raw.voice_member_join_053a2fe6))
        // Offer and answer went both ways over the stand-in's broadcast.
        until { other.peersWithRemoteDescription.isNotEmpty() && voice.peersWithRemoteDescription.isNotEmpty() }
        // Bruno's microphone picks up his voice: the level Ana receives marks his card "Falando" at the next sample.
        (VoiceRoomManager::class.java.getDeclaredField("audioTrack").apply { isAccessible = true }.get(other) as AudioTrack).level = 0.4
        // Each step moves the clock a full second, so the periodic level sampling gets a turn
        // before the speaking flag is checked.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); voice.state.value.participants.any { it.speaking } }
        waitText("Falando")
        assertEquals(listOf("Bruno Lima"), voice.state.value.participants.filter { it.speaking }.map { it.displayName })

        // Mute turns the button into Ligar and has to reach the other manager, which then sees a
        // remote participant as muted; Ligar clears that flag again.
        compose.onNodeWithText("Mudo").performClick()
        waitText("Ligar")
        until { other.state.value.participants.any { !it.isLocal && it.muted } }
        compose.onNodeWithText("Ligar").performClick()
        until { other.state.value.participants.none { !it.isLocal && it.muted } }

        // Push-to-talk: on mutes at once and disables the mute button; holding the area opens the microphone.
        compose.onNode(isToggleable()).performClick()
        waitText("SEGURE PARA FALAR")
        assertTrue(voice.state.value.muted)
        // The press is held with down only, so the microphone stays open until the up below.
        compose.onNodeWithText("SEGURE PARA FALAR").performTouchInput { down(center) }
        waitText("FALANDO...")
        assertTrue(!voice.state.value.muted)
        compose.onNodeWithText("FALANDO...").performTouchInput { up() }
        waitText("SEGURE PARA FALAR")

        other.leave()
        waitText("Voz conectada • 1 participante")
        until { voice.state.value.roomOccupants[SALA.id]?.map { it.displayName } == listOf("Ana Souza") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // the departure grace
        assertTrue(sounds.wasResourcePlayed(R.raw.voice_member_leave_005623da))

        compose.onNodeWithText("Sair").performClick()
        waitText("ENTRAR NA SALA")
        assertNull(voice.state.value.channelId)
        // Leaving must stop the same service that joining started.
        assertEquals(VoiceCallService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // CommunicationsMonitor's samples and events reached the stand-in's telemetry endpoint.
        until {
            // Uploads arrive on their own schedule, so the stored batches for this room are polled
            // until some carry samples and their events include both join_attempt and left.
            val batches = telemetry().let { all -> (0 until all.length()).map { all.getJSONObject(it) } }.filter { it.optString("room_id") == SALA.id }
            val events = batches.flatMap { b -> b.getJSONArray("events").let { e -> (0 until e.length()).map { e.getJSONObject(it).optString("code") } } }
            batches.any { it.getJSONArray("samples").length() > 0 } && events.containsAll(listOf("join_attempt", "left"))
        }
        // The app stayed in front the whole time.
        val samples = telemetry().let { all -> (0 until all.length()).map { all.getJSONObject(it) } }.filter { it.optString("room_id") == SALA.id }
            .flatMap { b -> b.getJSONArray("samples").let { e -> (0 until e.length()).map { e.getJSONObject(it) } } }
        // No sample of this room may be flagged as taken in the background.
        assertTrue(samples.isNotEmpty() && samples.none { it.getBoolean("background") })
    }

    /** Camera and screen reach the other member as tiles and leave with the track; the chosen output becomes the call's device. */
    @Test fun cameraScreenShareAndAudioOutput() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // Two outputs are built with ids 1 and 2; the id sits in a private field of the device's
        // port handle and is set by reflection, so the chosen output can be checked against 2 at
        // the end.
        val audio = app.getSystemService(AudioManager::class.java)!!
        val (earpiece, speaker) = listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE to 1, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER to 2).map { (type, id) ->
            AudioDeviceInfoBuilder.newBuilder().setType(type).build().also { device ->
                val port = AudioDeviceInfo::class.java.getDeclaredField("mPort").apply { isAccessible = true }.get(device)
                val handle = port.javaClass.superclass.getDeclaredField("mHandle").apply { isAccessible = true }.get(port)
                handle.javaClass.getDeclaredField("mId").apply { isAccessible = true }.setInt(handle, id)
            }
        }
        // Handed to the shadow AudioManager as the available communication devices before signing
        // in.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece, speaker))
        signInAndOpenSala()
        compose.onNodeWithText("ENTRAR NA SALA").performClick()
        waitText("Voz conectada • 1 participante")
        val other = bruno()
        until { other.peersWithRemoteDescription.isNotEmpty() && voice.peersWithRemoteDescription.isNotEmpty() }
        // Sources of the tracks the other manager receives from ANA, sorted so comparisons do not
        // depend on arrival order.
        fun seen() = other.state.value.videoTracks.filter { !it.local }.map { it.source }.sorted()

        // Vídeo starts the camera and relabels the button Câmera; the camera has to reach the
        // other member both as a track and as its cameraOn flag.
        compose.onNodeWithText("Vídeo").performClick()
        waitText("Câmera")
        until { seen() == listOf("camera") && other.state.value.participants.any { !it.isLocal && it.cameraOn } }
        compose.onNodeWithText("Tela").performClick()
        // Tela asks for screen-capture consent by starting an activity for a result; the test
        // answers it with RESULT_OK on the UI thread, as the system dialog would.
        val consent = shadowOf(compose.activity).nextStartedActivityForResult
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent()) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) // the ViewModel's wait for the service
        waitText("Parar")
        until { seen() == listOf("camera", "screen") }
        // Stopping the camera must leave the screen track alone; Parar then ends the share, after
        // which neither side holds a video track.
        compose.onNodeWithText("Câmera").performClick()
        until { seen() == listOf("screen") }
        compose.onNodeWithText("Parar").performClick()
        until { seen().isEmpty() && voice.state.value.videoTracks.isEmpty() }
        // The other member's camera: a tile under its name on this screen, gone when it stops.
        fun brunos() = compose.onAllNodesWithText("Bruno Lima", useUnmergedTree = true).fetchSemanticsNodes().size
        // Baseline count of nodes with the other member's name; the camera tile adds exactly one
        // more.
        val names = brunos()
        other.toggleCamera()
        until { brunos() == names + 1 }
        other.toggleCamera()
        until { brunos() == names && voice.state.value.videoTracks.isEmpty() }

        // Choosing Alto-falante must set AudioManager's communication device to the speaker and
        // record its id, 2, as the selected output.
        compose.onNodeWithContentDescription("Selecionar saída de áudio").performClick()
        waitText("Alto-falante")
        compose.onNodeWithText("Alto-falante").performClick()
        until { audio.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && voice.state.value.selectedAudioOutputId == 2 }
        other.leave()
    }

    @Test fun refusedMicrophoneJoinsNothingAndSaysNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        signInAndOpenSala()
        compose.onNodeWithText("ENTRAR NA SALA").performClick()
        // The request made by the join button is answered with a denial on the UI thread, as the
        // system would answer it.
        val request = shadowOf(compose.activity).lastRequestedPermission
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        compose.waitForIdle()
        // A refusal must show no message, leave no channel joined and start no service.
        compose.onNodeWithText("Permita o acesso ao microfone para entrar na chamada.").assertDoesNotExist()
        assertNull(voice.state.value.channelId)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun notificationDisconnectLeavesTheRoom() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Joins without the UI, signing in through the app's API and waiting for the shared
        // manager to connect.
        val ana = runBlocking { OrbitaApi(app).signIn("ana@orbita.local", "senha12345") }
        voice.join(ana, OrbitaProfile(ana.userId, "Ana Souza", null, null, null), SALA)
        until { voice.state.value.connected }
        // The service is created and started by hand with the channel name, as joining through the
        // screen starts it.
        val service = Robolectric.buildService(VoiceCallService::class.java, Intent(app, VoiceCallService::class.java).putExtra(VoiceCallService.EXTRA_CHANNEL, "Sala de Voz"))
            .create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Sala de Voz", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val disconnect = notification.actions.single { it.title == "Desconectar" }
        // The Desconectar action's pending intent is unwrapped and fed back to onStartCommand, as
        // a tap on the notification would; it must leave the room and stop the service.
        service.onStartCommand(shadowOf(disconnect.actionIntent).savedIntent, 0, 2)
        assertNull(voice.state.value.channelId)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /** An ICE answer without its server list fails the fetch, and the room still opens, with no servers. */
    @Test fun iceAnswerWithoutServersStillOpensTheRoom() {
        // The setting is stored as JSONObject.NULL, which is not a Kotlin null, so the backend's
        // ice-servers route answers iceServers: null instead of falling back to an empty array.
        BackendStub.reset(JSONObject().put("settings", JSONObject().put("ice_servers", JSONObject.NULL)))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val ana = runBlocking { OrbitaApi(app).signIn("ana@orbita.local", "senha12345") }
        voice.join(ana, OrbitaProfile(ana.userId, "Ana Souza", null, null, null), SALA)
        until { voice.state.value.connected }
        // Leaves so the shared manager holds no room after the test.
        voice.leave()
    }

    /** A description for a replaced peer is ignored; ICE waits until the current peer has the remote description. */
    @Test fun signallingRules() = runBlocking<Unit> {
        // A standalone manager whose peers, pendingIce and peersWithRemoteDescription are driven
        // directly, without a room.
        val manager = VoiceRoomManager(app)
        val observer = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PeerConnection.Observer::class.java)) { _, _, _ -> null } as PeerConnection.Observer
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        fun peer() = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer)!!
        // A real offer taken from a throwaway peer, nested under sdp in the way the signalling
        // message carries it.
        val offer = JSONObject().put("type", "offer").put("sdp", JSONObject().put("type", "offer").put("sdp", peer().createOfferSuspend().description))
        val ice = JSONObject().put("type", "ice").put("candidate", JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host"))
        val stale = peer()
        val current = peer()
        // Only current is registered for bruno, so stale stands for a replaced connection.
        manager.peers["bruno"] = current
        // A candidate that arrives before any remote description is queued, not applied.
        manager.handleSignalConnection(current, ice, "bruno", 0, "ana")
        assertEquals(1, manager.pendingIce["bruno"]?.size)
        // An offer for the stale peer changes nothing: no remote description is recorded, stale
        // gets no local answer, and the queued candidate stays.
        manager.handleSignalConnection(stale, offer, "bruno", 0, "ana")
        assertTrue("bruno" !in manager.peersWithRemoteDescription)
        assertNull(stale.getLocalDescription())
        assertEquals(1, manager.pendingIce["bruno"]?.size)
        // The same offer on the current peer is applied and answered, and it drains the queue,
        // whose entry is removed rather than left empty.
        manager.handleSignalConnection(current, offer, "bruno", 0, "ana")
        assertTrue("bruno" in manager.peersWithRemoteDescription)
        assertNull(manager.pendingIce["bruno"])
        assertEquals(SessionDescription.Type.ANSWER, current.getLocalDescription()?.type)
        assertEquals(PeerConnection.IceConnectionState.CONNECTED, current.iceConnectionState())
    }

    // Reads the stored telemetry batches with a plain OkHttp client and no apikey, a check that
    // BackendStub's /__store route skips.
    private fun telemetry() = JSONArray(OkHttpClient().newCall(Request.Builder().url(app.getString(R.string.orbita_backend_url) + "/__store/communication_batches").build()).execute().body!!.string())
}
