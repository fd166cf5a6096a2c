/*
 * Drives sign-in, sign-up, password recovery, session expiry and logout through MainActivity's
 * Compose UI against the backend stub. It also calls the helpers for session origin, refresh
 * failures and rate-limit messages directly. The rules run in order: BackendRule starts and resets
 * the stub, then a TestWatcher clears the saved session and, for two named tests, resets the stub
 * with custom settings, and then the compose rule launches the activity. A second OrbitaApi over
 * the application context lets tests read and write the session the app persists. Reflection into
 * the ViewModel's private state lets one test force an expired session.
 */
package works.orbita.comunidade

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp") // a phone's screen: the notice under the form stays in view
class AuthTest {
    // Looked up once the test runs: the test object is made before Robolectric sets up this test's application.
    private val context by lazy { ApplicationProvider.getApplicationContext<Application>() }
    /**
     * A second OrbitaApi on the test's application; the assertNull checks after logout and expiry
     * rely on it reading the same saved session the app writes.
     */
    private val api by lazy { OrbitaApi(context) }

    @get:Rule(order = 0) val backend = BackendRule()
    /** The stand-in's settings a test needs before MainActivity starts. */
    @get:Rule(order = 1) val beforeStart = object : TestWatcher() {
        // Runs after BackendRule and before the compose rule launches the activity, so the stub's
        // settings are in place for the first screen; it matches by method name, so renaming
        // either test drops its setting without any error.
        override fun starting(description: Description) {
            api.saveSession(null) // the app's preferences outlive a Robolectric test
            // Tests not listed keep the seed settings from BackendRule's reset(null).
            when (description.methodName) {
                "rateLimitStartsCooldownCountdownThatComesBeforeValidation" -> BackendStub.reset(settings("max_failed_sign_ins" to 1))
                "signUpChecksInviteThenAsksConfirmationOrSignsIn" -> BackendStub.reset(settings("autoconfirm" to false))
            }
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Returns the activity's own ViewModel instance, so calls and state reads act on what the
     * screen shows.
     */
    private fun model() = ViewModelProvider(compose.activity)[OrbitaViewModel::class.java]

    /**
     * Matches the whole text unless substring is set; the unmerged tree also finds text nested
     * inside merged nodes.
     */
    private fun waitText(text: String, substring: Boolean = false, timeout: Long = 15_000) =
        compose.waitUntil(timeoutMillis = timeout) { compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first so a button below the fold of the 360x800 screen can still receive the click.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)

    /**
     * Replaces the field's whole content; type appends to what is already there.
     */
    private fun replace(field: String, text: String) = compose.onNodeWithText(field).performTextReplacement(text)

    private fun signInForm(email: String, password: String) {
        waitText("E-mail")
        type("E-mail", email); type("Senha", password)
        click("Acessar")
    }

    /**
     * Plain GET to a stub path under the app's base URL, returning the body; the tests use it to
     * read /__store tables.
     */
    private fun stub(path: String): String = URL(api.baseUrl + path).readText()

    /**
     * Builds {"settings": {...}} from the pairs, the body the two BackendStub.reset calls above
     * pass.
     */
    private fun settings(vararg pairs: Pair<String, Any>) = JSONObject().put("settings", JSONObject(pairs.toMap()))

    /**
     * Moves the main looper's virtual clock by the given seconds and then lets Compose settle; the
     * cooldown countdown advances only this way.
     */
    private fun idle(seconds: Long) { ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS); compose.waitForIdle() }

    /**
     * Alternates local validation and backend replies: a malformed e-mail, a wrong password that
     * reaches the backend, a 7-character password, then the right one.
     */
    @Test fun signInValidatesThenReportsWrongPasswordThenSignsIn() {
        val invalid = "Informe um e-mail válido e uma senha com pelo menos 8 caracteres."
        signInForm("ana@orbita", "senha12345")
        waitText(invalid)
        replace("E-mail", "ana@orbita.local"); replace("Senha", "senhaerrada")
        click("Acessar")
        waitText("E-mail ou senha incorretos.")
        // Seven characters, one short of the minimum in the validation message, so no request is
        // sent.
        replace("Senha", "senha12")
        click("Acessar")
        waitText(invalid)
        replace("Senha", "senha12345")
        click("Acessar")
        waitText("Órbita Central", true)
    }

    /**
     * With max_failed_sign_ins set to 1, the first wrong attempt reports a bad password and the
     * repeated click hits the rate limit.
     */
    @Test fun rateLimitStartsCooldownCountdownThatComesBeforeValidation() {
        signInForm("ana@orbita.local", "errada123")
        waitText("E-mail ou senha incorretos.")
        click("Acessar")
        waitText("Muitas tentativas em pouco tempo.", true)
        // With no retry time given, the countdown starts at 60 s, matching the expectation of 60
        // for a null value in sessionAndErrorRules.
        waitText("Aguarde 60s")
        compose.onNodeWithText("Proteção de acesso ativa.", true).assertIsDisplayed()
        // During the cooldown even invalid input gets the wait notice, not the validation one.
        model().signIn("x", "y")
        waitText("Muitas tentativas em pouco tempo.", true)
        idle(10)
        // 60 s minus the 10 s just idled gives 50 s.
        waitText("Aguarde 50s")
        // A further 51 s brings the total to 61 s, past the 60 s cooldown.
        idle(51)
        waitText("Você já pode entrar novamente.")
        compose.onNodeWithText("Acessar").assertIsEnabled()
    }

    /**
     * autoconfirm is false for this test, so a valid sign-up ends in a confirmation request rather
     * than a session.
     */
    @Test fun signUpChecksInviteThenAsksConfirmationOrSignsIn() {
        click("Não tenho conta")
        type("Nome completo", "Elisa Prado"); type("Convite", "ESGOTADO"); type("E-mail", "elisa@orbita.local"); type("Senha", "senha12345")
        click("Criar conta")
        waitText("Convite inválido ou sem usos disponíveis.")
        // Surrounding spaces must not matter: the padded invite is accepted.
        replace("Convite", " orbita2025 ")
        click("Criar conta")
        waitText("Conta criada. Confirme seu e-mail para entrar.")
        compose.onNodeWithText("Bem-vindo de volta.").assertIsDisplayed()
        // The same e-mail again, still unconfirmed: the confirmation is sent once more.
        click("Não tenho conta")
        // Resubmits the sign-up without retyping; the stub's store must then hold a second
        // confirmation e-mail.
        click("Enviar novamente")
        // Polls the store because the resend finishes asynchronously after the click.
        compose.waitUntil(15_000) { JSONArray(stub("/__store/confirmation_emails")).length() == 2 }
        waitText("Conta criada. Confirme seu e-mail para entrar.")
        // The same form once the stand-in confirms sign-ups by itself: signed in at once.
        BackendStub.reset(null)
        click("Não tenho conta")
        click("Enviar novamente")
        // Under the seed settings restored just above, the same resubmission signs in directly.
        waitText("Órbita Central", true)
    }

    @Test fun passwordRecoverySendsTheLink() {
        click("Não consegue acessar?")
        // The e-mail is padded; the assertion below expects the trimmed address in the stored
        // recovery request.
        type("E-mail", " ana@orbita.local ")
        click("Enviar link")
        waitText("Se o e-mail estiver cadastrado, o link de recuperação chegará em instantes.")
        compose.onNodeWithText("Bem-vindo de volta.").assertIsDisplayed()
        assertTrue(stub("/__store/password_recoveries").contains("\"email\":\"ana@orbita.local\""))
    }

    /** Signed in with the first channel's messages loaded, so its late load no longer changes the screen or the notice. */
    private fun signedIn() {
        signInForm("ana@orbita.local", "senha12345")
        // Waits for the first channel's messages, so their late load cannot change the screen
        // during the later steps.
        compose.waitUntil(timeoutMillis = 15_000) { model().state.value.messages.isNotEmpty() }
    }

    @Test fun refusedRefreshReturnsToSignInWithExpiryMessage() {
        signedIn()
        BackendStub.reset(null) // forgets all tokens: the refresh is refused
        // The session (held and saved) runs out now, so the next pass must refresh it.
        val state = OrbitaViewModel::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(model()) as MutableStateFlow<OrbitaUiState>
        // The same expired copy goes both to preferences and to the held state, so either source
        // shows an expired session.
        state.value.session!!.copy(expiresAt = 0).let { api.saveSession(it); state.update { s -> s.copy(session = it) } }
        // Each poll advances 30 s of looper time so the app's periodic check runs and tries the
        // refused refresh; the wait ends when the session is cleared.
        compose.waitUntil(timeoutMillis = 15_000) { idle(30); model().state.value.session == null }
        compose.onNodeWithText("Sua sessão expirou. Entre novamente para continuar de onde parou.").assertIsDisplayed()
        compose.onNodeWithText("Acessar").assertIsDisplayed()
        // The expiry also removes the session from storage, not only from the screen.
        assertNull(api.savedSession())
    }

    @Test fun logoutFromProfileReturnsToSignIn() {
        signedIn()
        compose.onNodeWithContentDescription("Abrir menu").performClick()
        compose.onNodeWithContentDescription("Configurações").performClick()
        waitText("SUAS FONTES") // the owned items have loaded: the button no longer moves
        click("Encerrar sessão")
        waitText("Bem-vindo de volta.")
        assertNull(api.savedSession())
    }

    /**
     * Pure checks of the helper rules, with no UI involved.
     */
    @Test fun sessionAndErrorRules() {
        // Differences in host case, a trailing slash and the explicit default port 443 still count
        // as the same backend.
        assertTrue(sessionBelongsToBackend("https://API.example:443/", "https://api.example"))
        // A different port is a different backend.
        assertFalse(sessionBelongsToBackend("https://api.example:8443", "https://api.example"))
        // Plain http is rejected even when both sides are identical.
        assertFalse(sessionBelongsToBackend("http://api.example", "http://api.example"))
        assertFalse(sessionBelongsToBackend(null, "nada"))
        // 401 is permanent with no error code; 400 is permanent only with some codes; a 5xx is
        // never permanent.
        assertTrue(isPermanentRefreshFailure(401, null))
        assertTrue(isPermanentRefreshFailure(400, "refresh_token_already_used"))
        assertFalse(isPermanentRefreshFailure(400, "validation_failed"))
        assertFalse(isPermanentRefreshFailure(503, "session_expired"))
        // The retry value is used as given; null becomes 60, 3600 is capped at 900 and 0 is raised
        // to 1.
        assertEquals(30, authRateLimitRetrySeconds(OrbitaApiException(429, 30, "network error")))
        assertEquals(60, authRateLimitRetrySeconds(OrbitaApiException(429, null, "x")))
        assertEquals(900, authRateLimitRetrySeconds(OrbitaApiException(429, 3600, "x")))
        assertEquals(1, authRateLimitRetrySeconds(OrbitaApiException(429, 0, "x")))
        // Rate-limit wording in the message text alone is enough to yield 60.
        assertEquals(60, authRateLimitRetrySeconds(IllegalStateException("Email rate limit exceeded")))
        // A 400 is never a rate limit, even with a retry value.
        assertNull(authRateLimitRetrySeconds(OrbitaApiException(400, 30, "Invalid login credentials")))
        assertEquals(authRateLimitMessage(30), friendlyErrorMessage(OrbitaApiException(429, 30, "network error")))
        // A wait of 1 uses the singular segundo.
        assertEquals("Muitas tentativas em pouco tempo. Aguarde 1 segundo para tentar novamente.", authRateLimitMessage(1))
        assertEquals("E-mail ou senha incorretos.", friendlyErrorMessage(OrbitaApiException(400, null, "Invalid login credentials")))
        assertEquals("Confirme seu e-mail antes de entrar.", friendlyErrorMessage(OrbitaApiException(400, null, "Email not confirmed")))
        assertEquals("Sem conexão com a Órbita. Verifique sua internet.", friendlyErrorMessage(java.net.ConnectException("Failed to connect")))
    }
}
