package works.orbita.comunidade

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import stubs.backend.BackendStub
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class ActivityTest {
    @get:Rule(order = 0) val backend = BackendRule()
    /** The session an earlier test saved can outlive it in this sandbox; it would be restored at start instead of the sign-in form. */
    @get:Rule(order = 0) val noSavedSession = object : ExternalResource() {
        override fun before() { ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("orbita_session", 0).edit().clear().commit() }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** Waits for [condition] while the looper's clock moves on, so the app's 2 s activity polling runs. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 15_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); condition() }
    private fun count(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().size
    private fun waitText(text: String, substring: Boolean = false) = until { count(hasText(text, substring)) > 0 }

    private fun http(path: String, body: JSONObject? = null, token: String? = null): String {
        val request = Request.Builder().url(ApplicationProvider.getApplicationContext<Application>().getString(R.string.orbita_backend_url) + path)
            .header("apikey", "orbita-local-anon-key")
        token?.let { request.header("Authorization", "Bearer $it") }
        body?.let { request.post(it.toString().toRequestBody("application/json".toMediaType())) }
        return OkHttpClient().newCall(request.build()).execute().use { response -> response.body!!.string().also { check(response.isSuccessful) { it } } }
    }

    /** A sheet or dialog still open when the activity closes stays among the next test's roots: leaving the room (as the notification's "Desconectar" does) closes them. */
    @After fun leaveRoom() {
        (ApplicationProvider.getApplicationContext<Application>() as OrbitaApplication).voiceRoomManager.leave()
        compose.waitForIdle()
    }

    /** Signs ana in, opens "Sala de Voz", joins it and opens the activity sheet from the voice screen. */
    private fun openActivitySheet() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithText("E-mail").performTextInput("ana@orbita.local")
        compose.onNodeWithText("Senha").performTextInput("senha12345")
        compose.onNodeWithText("Acessar").performClick()
        waitText("Órbita Central", true)
        compose.onNodeWithContentDescription("Abrir menu").performClick()
        waitText("Sala de Voz")
        compose.onNodeWithText("Sala de Voz").performClick()
        waitText("ENTRAR NA SALA")
        compose.onNodeWithText("ENTRAR NA SALA").performClick()
        waitText("Voz conectada", true)
        compose.onNodeWithText("Poker").performClick()
        waitText("INICIAR ATIVIDADE")
    }

    /** Ana plays the first empty cell (or the [index]-th). */
    private fun anaPlays(index: Int = 0) {
        compose.onAllNodesWithText("·")[index].performClick()
    }

    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).webView() } }

    @Test fun ticTacToeAndPokerFromVoiceRoom() {
        openActivitySheet()
        compose.onNodeWithText("INICIAR ATIVIDADE").performClick()
        waitText("Vez de Ana Souza")
        val bruno = JSONObject(http("/auth/v1/token?grant_type=password", JSONObject().put("email", "bruno@orbita.local").put("password", "senha12345"))).getString("access_token")
        val row = JSONArray(http("/rest/v1/voice_activity_sessions?status=eq.active&select=id,channel_id", token = bruno)).getJSONObject(0)
        val (id, channelId) = row.getString("id") to row.getString("channel_id")
        val brunoPlays = { cell: Int ->
            waitText("Vez de Bruno Lima")
            assertEquals(0, count(hasText("·") and isEnabled()))
            http("/rest/v1/rpc/move_voice_activity", JSONObject().put("target_session_id", id).put("cell_index", cell), bruno)
            waitText("Vez de Ana Souza")
        }
        http("/rest/v1/rpc/join_voice_activity", JSONObject().put("target_session_id", id), bruno)
        waitText("X · Ana Souza    O · Bruno Lima")
        // Round 1: X takes the top row.
        anaPlays(); brunoPlays(3); anaPlays(); brunoPlays(4); anaPlays()
        waitText("Ana Souza venceu")
        assertEquals(0, count(hasText("·") and isEnabled()))
        // Round 2, after a restart: X O X / X O O / O X X fills the board with no line.
        compose.onNodeWithText("Reiniciar").performClick()
        waitText("RODADA 2")
        anaPlays(); brunoPlays(1); anaPlays(); brunoPlays(4); anaPlays(); brunoPlays(5); anaPlays(1); brunoPlays(6); anaPlays()
        waitText("Deu velha")
        // Leaving frees the seat and offers to join again; joining takes the free X seat back.
        compose.onAllNodesWithText("Sair").onLast().performClick()
        until { count(hasText("Entrar") and isEnabled()) == 1 }
        compose.onNodeWithText("Entrar").performClick()
        until { count(hasText("Sair") and isEnabled()) == 2 }
        compose.onNodeWithText("Encerrar").performClick()
        waitText("Nenhuma partida nesta sala.")
        // A refused action (Bruno's new game ended this one) shows the server's message and frees the buttons.
        compose.onNodeWithText("INICIAR ATIVIDADE").performClick()
        waitText("RODADA 1")
        http("/rest/v1/rpc/launch_voice_activity", JSONObject().put("target_channel_id", channelId).put("activity_key", "tic_tac_toe"), bruno)
        compose.onNodeWithText("Reiniciar").performClick()
        waitText("Atividade encerrada.")
        until { count(hasText("Entrar") and isEnabled()) == 1 }
        // The poker table in the same room: one test, as two in this class disturbed each other (windows left over in the sandbox).
        compose.onNodeWithText("ABRIR POKER ORBITAL").performClick()
        waitText("Sair da mesa")
        // The page gets the session token once it has loaded.
        val webView = ShadowDialog.getShownDialogs().firstNotNullOf { it.window?.decorView?.webView() }
        val token = ViewModelProvider(compose.activity)[OrbitaViewModel::class.java].state.value.session!!.accessToken
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("orbita-auth") && shadowOf(webView).lastEvaluatedJavascript.contains(token))
        // Leaving tells the poker server and closes the table.
        compose.onNodeWithText("Sair da mesa").performClick()
        until { count(hasText("Poker Orbital")) == 0 }
        val leave = JSONArray(http("/__store/poker_leaves")).getJSONObject(0)
        assertEquals("11111111-1111-4111-8111-111111111111", leave.getString("user_id"))
        assertEquals("dddddddd-0000-4000-8000-000000000003", leave.getString("channel")) // Sala de Voz
        // A refused leave (the session was revoked) keeps the table open, says why and lets the user try again.
        compose.onNodeWithText("Poker").performClick()
        compose.onNodeWithText("ABRIR POKER ORBITAL").performClick()
        waitText("Sair da mesa")
        BackendStub.reset(null)
        compose.onNodeWithText("Sair da mesa").performClick()
        waitText("Não foi possível sair da mesa. Tente novamente.")
        compose.onNodeWithText("Sair da mesa").assertIsEnabled()
    }
}
