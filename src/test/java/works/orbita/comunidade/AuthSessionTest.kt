/*
 * Checks how MainActivity starts from a saved session. Each test signs in through the form, or
 * reuses a session that an earlier test left signed in. It then edits the session values in the
 * SharedPreferences held by the app's own OrbitaApi, finishes the activity and launches a fresh
 * one with ActivityScenario. The backend rule runs before the compose rule, so the stub is
 * listening and reset before the first activity starts. One test covers a session close to expiry,
 * which must show the splash and then be refreshed; the other covers a session saved for another
 * backend origin, which must be dropped.
 */
package works.orbita.comunidade

import android.content.SharedPreferences
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStub

/** The start with a saved session: signed in once, then MainActivity started anew, as after the app was closed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class AuthSessionTest {
    /**
     * Order 0 starts and resets the backend stub before the compose rule at order 1 launches the
     * activity that calls it.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun waitText(text: String) =
        compose.waitUntil(timeoutMillis = 15_000) { compose.onAllNodesWithText(text, true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * ViewModelProvider hands back the instance the activity already uses, so the private api
     * field read here is the app's own OrbitaApi, not a copy.
     */
    private fun apiOf(activity: MainActivity) =
        OrbitaViewModel::class.java.getDeclaredField("api").apply { isAccessible = true }.get(ViewModelProvider(activity)[OrbitaViewModel::class.java]) as OrbitaApi

    /**
     * change runs on the editor before commit, so the new activity reads the edited session;
     * whileStarting runs as soon as launch returns, while the restore may still be under way.
     */
    private fun signInThenRestart(change: SharedPreferences.Editor.() -> Unit, whileStarting: () -> Unit = {}): ActivityScenario<MainActivity> {
        // Robolectric keeps the app's preferences from the test before, so a restored session may already be signed in.
        compose.waitUntil(timeoutMillis = 15_000) { listOf("E-mail", "Órbita Central").any { compose.onAllNodesWithText(it, true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() } }
        // The wait above ends on either screen, so the form is filled only when the sign-in screen
        // is the one shown.
        if (compose.onAllNodesWithText("E-mail").fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithText("E-mail").performTextInput("ana@orbita.local")
            compose.onNodeWithText("Senha").performTextInput("senha12345")
            compose.onNodeWithText("Acessar").performScrollTo().performClick()
        }
        waitText("Órbita Central")
        // The app's own preferences, as its OrbitaApi holds them.
        (OrbitaApi::class.java.getDeclaredField("preferences").apply { isAccessible = true }.get(apiOf(compose.activity)) as SharedPreferences).edit().apply(change).commit()
        compose.activity.finish()
        // Lets the finished activity tear down before the next launch.
        compose.waitForIdle()
        return ActivityScenario.launch(MainActivity::class.java).also { whileStarting() }
    }

    @Test fun savedSessionShowsSplashThenCommunityRefreshedBeforeExpiry() {
        val held = CountDownLatch(1)
        val free = CountDownLatch(1)
        val scenario = signInThenRestart({
            // Expiry 60 s ahead in epoch seconds; the check below passes only once expires_at
            // exceeds now + 600, so a new token must have been stored.
            putLong("expires_at", System.currentTimeMillis() / 1000 + 60)
            // The stand-in answers nothing while its lock is held, so the restore is still running.
            thread { synchronized(BackendStub) { held.countDown(); free.await(20, TimeUnit.SECONDS) } }
            // Blocks until the thread owns the stub's monitor, so the restore cannot finish before
            // the splash is checked.
            held.await()
        }) {
            // Runs while the stub is still blocked, so the splash text must already be on screen.
            compose.onNodeWithText("COMUNIDADE ÓRBITA").assertExists()
            free.countDown()
        }
        compose.waitUntil(timeoutMillis = 15_000) {
            var refreshed = false
            // Both must hold at once: an expiry more than 600 s ahead and a non-empty server list
            // in the ViewModel state.
            scenario.onActivity { refreshed = (apiOf(it).savedSession()?.expiresAt ?: 0) > System.currentTimeMillis() / 1000 + 600 && ViewModelProvider(it)[OrbitaViewModel::class.java].state.value.servers.isNotEmpty() }
            refreshed
        }
    }

    @Test fun sessionOfAnotherBackendIsDroppedAndSignInShown() {
        // Checked right after launch: the session saved for a foreign origin is already gone from
        // storage.
        signInThenRestart({ putString("origin", "https://outro-backend.example") }).onActivity { assertNull(apiOf(it).savedSession()) }
        waitText("Bem-vindo de volta.")
    }
}
