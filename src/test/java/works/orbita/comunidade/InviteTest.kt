package works.orbita.comunidade

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class InviteTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }
    private fun tree() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.joinToString("\n") { compose.onAllNodes(isRoot())[it].printToString(Int.MAX_VALUE) }
    private fun shown(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = try { compose.waitUntil(timeoutMillis = 15_000) { shown(text) } } catch (e: Throwable) { throw AssertionError(text + "\n" + tree(), e) }
    private fun stored(table: String) = URL(context.getString(R.string.orbita_backend_url).trimEnd('/') + "/__store/$table").readText()

    @Test fun inviteLinkJoinsAfterSignIn() {
        context.getSharedPreferences("orbita_session", Context.MODE_PRIVATE).edit().clear().commit()
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java).setData(Uri.parse("https://convites.example/?communityInvite=a1b2c3d4e5f6")))
        waitText("E-mail")
        assertTrue(ShadowDialog.getLatestDialog() == null)
        compose.onNodeWithText("E-mail").performTextInput("ana@orbita.local")
        compose.onNodeWithText("Senha").performTextInput("senha12345")
        compose.onNodeWithText("Acessar").performClick()
        // The dialog opens from the sign-in reply, not from a test input: the new dialog window with a text field is left
        // with a pending layout and no frame awaiters, so waitForIdle (clock on auto) spins without moving time until it
        // gives up. Step the looper and the clock by hand until the dialog is up and laid out; then the usual waits work.
        compose.mainClock.autoAdvance = false
        var frames = 0
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); compose.mainClock.advanceTimeByFrame(); ShadowLooper.idleMainLooper(); if (ShadowDialog.getLatestDialog()?.isShowing == true) frames++; frames > 30 }
        compose.mainClock.autoAdvance = true
        waitText("Entrar por convite"); waitText("a1b2c3d4e5f6")
        compose.onNodeWithText("Continuar").performClick()
        waitText("Regras da Oficina de Jogos"); waitText("Comunidade: Oficina de Jogos")
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Entrar na comunidade").performClick()
        compose.waitUntil(15_000) { !shown("Entrar por convite") }
        assertTrue(stored("server_members").contains("\"server_id\":\"aaaaaaaa-0000-4000-8000-000000000003\",\"user_id\":\"11111111-1111-4111-8111-111111111111\""))
        assertTrue(stored("legal_acceptances").contains("\"user_id\":\"11111111-1111-4111-8111-111111111111\",\"document_id\":\"66666666-0000-4000-8000-000000000002\""))
        compose.onNodeWithContentDescription("Abrir menu").performClick()
        waitText("Oficina de Jogos")
    }
}
