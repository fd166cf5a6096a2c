/*
 * Exercises the signed-in community screens of MainActivity against the backend stub: the drawer
 * and pending terms, chat polling and mentions, members, events and notifications, profile edits,
 * invite creation and joining by invite link, and the rules of communityInvitationCode. It uses an
 * empty compose rule, and each test launches MainActivity itself through ActivityScenario after
 * clearing the orbita_session preferences, so every test starts signed out; close() ends that
 * scenario after each test. Results are checked both on screen and in the stub's /__store tables
 * fetched over HTTP. post() calls the stub's auth and RPC endpoints directly as a second user to
 * make changes on the server side.
 */
package works.orbita.comunidade

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import androidx.compose.ui.test.isRoot

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CommunityTest {
    @get:Rule(order = 0) val backend = BackendRule()
    /**
     * Empty rule: the tests launch the activity themselves, one of them with a deep-link intent.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }
    /**
     * Prints the semantics tree of every root, dialog windows included, for failure messages.
     */
    private fun tree() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.joinToString("\n") { compose.onAllNodes(isRoot())[it].printToString(Int.MAX_VALUE) }

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * On timeout, rethrows with the awaited text and the full tree, so a failure shows what was on
     * screen.
     */
    private fun waitText(text: String, substring: Boolean = false) = try { compose.waitUntil(timeoutMillis = 15_000) { shown(text, substring) } } catch (e: Throwable) { throw AssertionError(text + "\n" + tree(), e) }

    /**
     * Reads a stub table as a JSON array; the assertions search its serialized text.
     */
    private fun stored(table: String): JSONArray {
        val url = URL(context.getString(R.string.orbita_backend_url).trimEnd('/') + "/__store/$table")
        return JSONArray((url.openConnection() as HttpURLConnection).inputStream.bufferedReader().readText())
    }

    /**
     * Sends the anon key as apikey and an optional bearer token, and parses the reply as a JSON
     * object, so endpoints replying with an array cannot be called this way.
     */
    private fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        val http = URL(context.getString(R.string.orbita_backend_url).trimEnd('/') + path).openConnection() as HttpURLConnection
        http.requestMethod = "POST"; http.doOutput = true
        http.setRequestProperty("apikey", context.getString(R.string.orbita_anon_key)); http.setRequestProperty("Content-Type", "application/json")
        token?.let { http.setRequestProperty("Authorization", "Bearer $it") }
        http.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(http.inputStream.bufferedReader().readText())
    }

    /**
     * Clearing the session preferences first makes the launch show the sign-in form.
     */
    private fun signIn() {
        context.getSharedPreferences("orbita_session", Context.MODE_PRIVATE).edit().clear().commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("E-mail")
        compose.onNodeWithText("E-mail").performTextInput("ana@orbita.local")
        compose.onNodeWithText("Senha").performTextInput("senha12345")
        compose.onNodeWithText("Acessar").performClick()
        // This welcome line is the first channel's content, so sign-in and the first load are both
        // done.
        waitText("Bem-vindos à Órbita Central! Leiam as regras e se apresentem.")
    }

    private fun openDrawer() { compose.onNodeWithContentDescription("Abrir menu").performClick(); compose.waitForIdle() }

    @Test fun drawerListsCommunitiesChannelsAndGatesPendingTerms() {
        signIn()
        openDrawer()
        listOf("Órbita Central", "Clube de Leitura Nebulosa", "▾ GERAL", "boas-vindas", "bate-papo", "VOZ", "Sala de Voz", "ENTRAR").forEach { waitText(it) }
        compose.onNodeWithText("Clube de Leitura Nebulosa").performClick()
        waitText("TERMOS DE RESPONSABILIDADE")
        compose.onNodeWithText("Regras do Clube de Leitura").assertIsDisplayed()
        // Scrolls the terms document down to its last line before pressing accept.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Fim do documento", substring = true))
        compose.onNodeWithText("LI E ACEITO OS TERMOS").performClick()
        waitText("Debate do livro escolhido.")
        // Searches the serialized row for a user id directly followed by a document id, so it
        // depends on the key order in the stub's output.
        assertTrue(stored("legal_acceptances").toString().contains("11111111-1111-4111-8111-111111111111\",\"document_id\":\"66666666-0000-4000-8000-000000000001"))
    }

    @Test fun chatRefreshesAndSendsWithMention() {
        signIn()
        openDrawer()
        compose.onNodeWithText("bate-papo").performClick()
        waitText("Topo! Às 21h na Mesa de Jogos.")
        // The partial mention brings up a suggestion; clicking it completes the full mention, as
        // the check below expects.
        compose.onNode(hasSetTextAction()).performTextInput("tudo certo @bru")
        compose.onNodeWithText("bruno").performClick()
        compose.onNodeWithContentDescription("Enviar").performClick()
        waitText("tudo certo @bruno")
        // Signs in a second user straight against the stub to get an access token.
        val bruno = post("/auth/v1/token?grant_type=password", JSONObject().put("email", "bruno@orbita.local").put("password", "senha12345")).getString("access_token")
        // Posts into the same channel as that user, outside the app, so only polling can bring the
        // message in.
        post("/rest/v1/rpc/send_message", JSONObject().put("target_channel_id", "dddddddd-0000-4000-8000-000000000002").put("message_content", "Chego às 21h.").put("mentions", JSONArray()), bruno)
        // The chat polls every 3 s on the main looper, whose clock only moves when the test moves it.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); shown("Chego às 21h.") }
        val mentions = stored("message_mentions")
        // The table's content is the failure message, so a missing mention shows what was stored.
        assertTrue(mentions.toString(), mentions.toString().contains("22222222-2222-4222-8222-222222222222"))
    }

    @Test fun membersEventsNotificationsScreens() {
        signIn()
        compose.onNodeWithContentDescription("Membros e cargos").performClick()
        waitText("3 MEMBROS"); waitText("Carla Dias"); waitText("MODERATOR")
        compose.onNodeWithContentDescription("Conversar").performClick()
        compose.onNodeWithContentDescription("Eventos").performClick()
        waitText("Noite de Jogos"); waitText("Jogo da velha e pôquer na Mesa de Jogos.")
        compose.onNodeWithContentDescription("Conversar").performClick()
        // The notification badge shows 1 unread item.
        waitText("1")
        compose.onNodeWithContentDescription("Notificações").performClick()
        waitText("Bruno Lima mencionou você")
        compose.onNodeWithText("Bruno Lima mencionou você").performClick()
        waitText("@Ana Souza combinado, levo o tabuleiro.")
        // Opening the notification clears the badge.
        assertTrue(!shown("1"))
        // The first stored notification now has read_at set instead of JSON null.
        assertTrue(stored("notifications").getJSONObject(0).get("read_at") != org.json.JSONObject.NULL)
    }

    @Test fun profileEditsAndEquips() {
        signIn()
        openDrawer()
        compose.onNodeWithContentDescription("Configurações").performClick()
        waitText("Meu perfil")
        compose.onNodeWithText("Recado").performTextClearance()
        compose.onNodeWithText("Recado").performTextInput("Mestre de jogos")
        compose.onNodeWithText("Salvar perfil").performClick()
        waitText("Perfil atualizado.")
        // Polls the store because the saved notice can appear before the stub shows the new
        // headline.
        compose.waitUntil(15_000) { stored("profiles").getJSONObject(0).getString("headline") == "Mestre de jogos" }
        waitText("Pixel")
        compose.onNodeWithText("Pixel").performScrollTo().performClick()
        compose.onNodeWithText("Nebulosa").performScrollTo().performClick()
        // Both picks must reach the first profile row: the font slug and the cosmetic slug.
        compose.waitUntil(15_000) { stored("profiles").getJSONObject(0).let { it.optString("display_font_slug") == "pixel" && it.optString("profile_cosmetic_slug") == "nebulosa" } }
    }

    @Test fun convidarMakesLink() {
        signIn()
        compose.onNodeWithText("Convidar").performClick()
        compose.onNodeWithText("Continuar").performClick()
        // Substring match, since the code after the parameter varies on each run.
        waitText("https://convites.example/?communityInvite=", true)
        compose.onNodeWithText("Copiar convite").performClick()
        // The copy button goes away after copying, so its absence marks the clipboard as filled.
        compose.waitUntil(15_000) { !shown("Copiar convite") }
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The code is taken from the copied link with the app's own parser and must appear in
        // server_invites for that community.
        assertTrue(stored("server_invites").toString().contains("\"code\":\"${communityInvitationCode(clip)!!}\",\"server_id\":\"aaaaaaaa-0000-4000-8000-000000000001\""))
    }

    @Test fun inviteLinkCodeRules() {
        // Uppercase codes come back lowercased, and other query parameters may come first.
        assertEquals("a1b2c3d4e5f6", communityInvitationCode("https://convites.example/?communityInvite=a1b2c3d4e5f6"))
        assertEquals("abcdef123456", communityInvitationCode("https://convites.example/?x=1&communityInvite=ABCDEF123456"))
        // A bare code with surrounding spaces is accepted after trimming.
        assertEquals("a1b2c3d4e5f6", communityInvitationCode(" a1b2c3d4e5f6 "))
        // Another host, plain http, a code one character short, no parameter and free text all
        // give null; the input is the assertion message.
        listOf("https://outro.example/?communityInvite=a1b2c3d4e5f6", "http://convites.example/?communityInvite=a1b2c3d4e5f6",
            "https://convites.example/?communityInvite=a1b2c3d4e5f", "https://convites.example/", "xyz").forEach { assertEquals(it, null, communityInvitationCode(it)) }
    }

    @Test fun inviteLinkJoinsAfterSignIn() {
        context.getSharedPreferences("orbita_session", Context.MODE_PRIVATE).edit().clear().commit()
        // Opened from an invite link while signed out.
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java).setData(Uri.parse("https://convites.example/?communityInvite=a1b2c3d4e5f6")))
        waitText("E-mail")
        // No dialog may open before sign-in.
        assertTrue(ShadowDialog.getLatestDialog() == null)
        compose.onNodeWithText("E-mail").performTextInput("ana@orbita.local")
        compose.onNodeWithText("Senha").performTextInput("senha12345")
        compose.onNodeWithText("Acessar").performClick()
        // The dialog opens from the sign-in reply, not from a test input: the new dialog window with a text field is left
        // with a pending layout and no frame awaiters, so waitForIdle (clock on auto) spins without moving time until it
        // gives up. Step the looper and the clock by hand until the dialog is up and laid out; then the usual waits work.
        compose.mainClock.autoAdvance = false
        // Counts loop passes with the dialog already showing; more than 30 gives its layout enough
        // frames to settle.
        var frames = 0
        // Each pass drains the looper, advances one frame and drains again, so the dialog's
        // pending layout runs without waitForIdle.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); compose.mainClock.advanceTimeByFrame(); ShadowLooper.idleMainLooper(); if (ShadowDialog.getLatestDialog()?.isShowing == true) frames++; frames > 30 }
        // Turns the clock back to automatic so the usual waits work again.
        compose.mainClock.autoAdvance = true
        waitText("Entrar por convite"); waitText("a1b2c3d4e5f6")
        compose.onNodeWithText("Continuar").performClick()
        waitText("Regras da Oficina de Jogos"); waitText("Comunidade: Oficina de Jogos")
        // Ticks the acceptance toggle, the dialog's only toggleable node.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Aceitar e continuar").performClick()
        compose.waitUntil(15_000) { !shown("Entrar por convite") }
        // Joining must store both the membership and the acceptance of this community's document.
        assertTrue(stored("server_members").toString().contains("\"server_id\":\"aaaaaaaa-0000-4000-8000-000000000003\",\"user_id\":\"11111111-1111-4111-8111-111111111111\""))
        assertTrue(stored("legal_acceptances").toString().contains("\"user_id\":\"11111111-1111-4111-8111-111111111111\",\"document_id\":\"66666666-0000-4000-8000-000000000002\""))
        compose.onNodeWithContentDescription("Abrir menu").performClick()
        // The joined community is now listed in the drawer.
        waitText("Oficina de Jogos")
    }
}
