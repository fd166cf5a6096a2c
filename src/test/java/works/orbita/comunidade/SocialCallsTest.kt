/*
 * Drives direct calls end to end: the ANA session works the real screens of MainActivity, and the
 * other party acts through HTTP calls to the backend. Each step is checked both on screen and in
 * the backend's direct_calls rows. The first test places calls from the app: one is cancelled, and
 * the callee accepts another, which the app then ends. The second test receives calls: one
 * declined, one withdrawn before acceptance, and one accepted and then ended by the caller. Every
 * wait goes through poll, which moves the main looper on so the app's own polling notices backend
 * changes.
 */
package works.orbita.comunidade

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import works.orbita.comunidade.Social.ANA
import works.orbita.comunidade.Social.BRUNO
import works.orbita.comunidade.Social.Other
import works.orbita.comunidade.Social.poll
import works.orbita.comunidade.Social.shown
import works.orbita.comunidade.Social.signInAsAna
import works.orbita.comunidade.Social.waitText

@RunWith(RobolectricTestRunner::class)
class SocialCallsTest {
    /**
     * Order 0 makes the backend rule the outer one, so it is in place before the activity rule
     * launches MainActivity and stays until the activity is gone.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The application's shared manager, read directly to assert which call and channel it holds
     * alongside what the screen shows.
     */
    private val voice get() = (app as OrbitaApplication).voiceRoomManager

    /**
     * single throws unless exactly one stored call has this id, so a duplicate or missing row
     * fails the test at once.
     */
    private fun call(id: String) = Other.rows("direct_calls").single { it.getString("id") == id }
    /**
     * Relies on a newly started call being the last row the store lists.
     */
    private fun lastCall() = Other.rows("direct_calls").last()
    /**
     * Runs an RPC as the other member and returns the id field of its JSON answer, for example the
     * id of the call that start_direct_call created.
     */
    private fun bruno(token: String, fn: String, args: JSONObject) = JSONObject(Other.rpc(token, fn, args)).getString("id")

    /**
     * Granted before each test, so both permissions are already held when any call button is
     * pressed.
     */
    @Before fun grant() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

    @Test fun startCancelAndAcceptedOutgoingCall() {
        compose.signInAsAna()
        try {
            compose.onNodeWithContentDescription("Mensagens privadas").performClick()
            compose.waitText("Bruno Lima")
            compose.onNodeWithText("Bruno Lima").performClick()
            compose.onNodeWithContentDescription("Chamada").performClick()
            compose.waitText("CHAMANDO")
            val first = lastCall()
            // Reads caller_id, callee_id, kind and status from the new row in that order, so one
            // comparison covers all four.
            assertEquals(listOf(ANA, BRUNO, "voice", "ringing"), listOf("caller_id", "callee_id", "kind", "status").map(first::getString))
            compose.onNodeWithContentDescription("Cancelar chamada").performClick()
            compose.poll { !compose.shown("CHAMANDO") }
            assertEquals("cancelled", call(first.getString("id")).getString("status"))

            compose.onNodeWithContentDescription("Vídeo").performClick()
            compose.waitText("Videochamada")
            val second = lastCall().getString("id")
            // The callee accepts out of band with a freshly signed-in token; the app learns of it
            // only through its own polling.
            Other.rpc(Other.signIn("bruno@orbita.local"), "direct_call_action", JSONObject().put("target_call_id", second).put("call_action", "accept"))
            // Both the manager's directCallId and the end button must show the accepted call
            // before the test ends it.
            compose.poll { voice.state.value.directCallId == second && compose.shown("Finalizar chamada") }
            compose.onNodeWithContentDescription("Finalizar chamada").performClick()
            // Ending from the app must both mark the row ended and close the call screen.
            compose.poll { call(second).getString("status") == "ended" && !compose.shown("Finalizar chamada") }
        } finally { println(compose.onRoot(useUnmergedTree = true).printToString()); println("VOICE " + voice.state.value) }
    }

    @Test fun incomingCallDeclinedFailedAndAccepted() {
        compose.signInAsAna()
        val bruno = Other.signIn("bruno@orbita.local")
        // One argument object serves every start; put mutates it in place, so the third start asks
        // for a video call.
        val start = JSONObject().put("target_user_id", ANA).put("call_kind", "voice")
        try {
            val first = bruno(bruno, "start_direct_call", start)
            compose.waitText("CHAMADA RECEBIDA")
            assert(compose.shown("Bruno Lima") && compose.shown("Chamada de voz"))
            compose.onNodeWithContentDescription("Recusar chamada").performClick()
            compose.poll { !compose.shown("CHAMADA RECEBIDA") }
            assertEquals("declined", call(first).getString("status"))

            // Cancelled by the caller before the next poll: accepting fails with the stand-in's message and joins nothing.
            val second = bruno(bruno, "start_direct_call", start)
            compose.waitText("CHAMADA RECEBIDA")
            bruno(bruno, "direct_call_action", JSONObject().put("target_call_id", second).put("call_action", "cancel"))
            compose.onNodeWithContentDescription("Aceitar chamada").performClick()
            compose.waitText("Esta chamada não está mais disponível.")
            compose.poll { !compose.shown("CHAMADA RECEBIDA") }
            // A null channelId shows that the failed accept joined no room.
            assertNull(voice.state.value.channelId)

            val third = bruno(bruno, "start_direct_call", start.put("call_kind", "video"))
            compose.waitText("Videochamada")
            compose.onNodeWithContentDescription("Aceitar chamada").performClick()
            compose.poll { voice.state.value.directCallId == third && compose.shown("Finalizar chamada") }
            assertEquals("accepted", call(third).getString("status"))
            bruno(bruno, "direct_call_action", JSONObject().put("target_call_id", third).put("call_action", "end"))
            compose.poll { voice.state.value.channelId == null && !compose.shown("Finalizar chamada") }
            assertFalse(compose.shown("CHAMADA RECEBIDA"))
        } finally { println(compose.onRoot(useUnmergedTree = true).printToString()); println("VOICE " + voice.state.value) }
    }
}
