/*
 * Launches MainActivity against the backend rule without signing in and checks that the sign-in
 * greeting and the Acessar button are displayed.
 */
package works.orbita.comunidade

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun signedOutStartShowsSignIn() {
        compose.onNodeWithText("Bem-vindo de volta.").assertIsDisplayed()
        compose.onNodeWithText("Acessar").assertIsDisplayed()
    }
}
