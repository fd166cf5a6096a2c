/*
 * Covers friend requests and direct messages for the ANA session, and holds the Social helpers
 * that the call tests share. The test accepts, declines and sends friend requests on screen and
 * checks each status in the friendships rows. It then reads and answers BRUNO's unread messages
 * and has BRUNO post again over REST. Social.Other talks to the backend the way the app does, with
 * the app's URL and anon key; the compose extensions wait while moving the main looper so the
 * app's polling runs.
 */
package works.orbita.comunidade

import android.content.Context
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import works.orbita.comunidade.Social.ANA
import works.orbita.comunidade.Social.CARLA
import works.orbita.comunidade.Social.DIEGO
import works.orbita.comunidade.Social.BRUNO
import works.orbita.comunidade.Social.Other
import works.orbita.comunidade.Social.poll
import works.orbita.comunidade.Social.signInAsAna
import works.orbita.comunidade.Social.waitText

@RunWith(RobolectricTestRunner::class)
class SocialMessagesTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Status of the one friendship row going from one user to the other; direction matters, and
     * single throws if there is no such row or more than one.
     */
    private fun friendship(from: String, to: String) = Other.rows("friendships").single { it.getString("requester_id") == from && it.getString("addressee_id") == to }.getString("status")

    @Test fun friendsAndDirectMessages() {
        val diego = Other.signIn("diego@orbita.local")
        // DIEGO's request is stored before ANA signs in, so it is already pending when the friends
        // list first loads.
        Other.rpc(diego, "friend_action", JSONObject().put("target_user_id", ANA).put("friend_action", "add"))
        compose.signInAsAna()
        try {
            compose.onNodeWithContentDescription("Mensagens privadas").performClick()
            compose.waitText("Diego Rocha")
            // Each request row has its own button, so the button is picked by a sibling that
            // carries the requester's name.
            compose.onNode(hasText("Aceitar") and hasAnySibling(hasText("Carla Dias"))).performClick()
            compose.poll { friendship(CARLA, ANA) == "accepted" }
            compose.onNode(hasContentDescription("Recusar") and hasAnySibling(hasText("Diego Rocha"))).performClick()
            compose.poll { friendship(DIEGO, ANA) == "rejected" }
            compose.waitText("Adicionar")
            // After the decline the screen offers Adicionar again; tapping it creates a new
            // request in the other direction, from ANA to DIEGO.
            compose.onNodeWithText("Adicionar").performClick()
            compose.waitText("Enviado")
            assertEquals("pending", friendship(ANA, DIEGO))

            // Bruno's unread message: counted in the drawer and on his card, read once the conversation opens.
            compose.onNodeWithContentDescription("Abrir menu").performClick()
            // The drawer entry's merged text holds both its label and the unread badge, whose text
            // begins with two spaces.
            compose.onNode(hasText("MENSAGENS E AMIGOS") and hasText("  1")).performClick()
            compose.onNode(hasText("Bruno Lima") and hasText("1")).performClick()
            compose.waitText("Vi sim! Entra lá, o código está no link.")
            // Opening the conversation must stamp read_at on every message addressed to ANA.
            compose.poll { Other.rows("direct_messages").none { it.getString("recipient_id") == ANA && it.isNull("read_at") } }
            // The padded input checks trimming: the count below expects exactly one stored row
            // holding the trimmed text.
            compose.onNodeWithText("Mensagem para Bruno Lima").performTextInput("  Vou entrar agora.  ")
            compose.onNodeWithContentDescription("Enviar").performClick()
            compose.waitText("Vou entrar agora.")
            assertEquals(1, Other.rows("direct_messages").count { it.getString("sender_id") == ANA && it.getString("content") == "Vou entrar agora." })
            val bruno = Other.signIn("bruno@orbita.local")
            // BRUNO inserts the row straight through REST rather than an RPC, so only the app's
            // polling can bring it on screen and back into the drawer's count.
            Other.http("POST", "/rest/v1/direct_messages", JSONObject().put("sender_id", BRUNO).put("recipient_id", ANA).put("content", "Te espero lá."), bruno)
            compose.waitText("Te espero lá.")
            compose.onNodeWithContentDescription("Abrir menu").performClick()
            compose.waitText("  1")
        } finally { println(compose.onRoot(useUnmergedTree = true).printToString()) }
    }
}

/** What the social tests share: seed ids, the other member over HTTP, waits that let the app poll. */
object Social {
    /**
     * Fixed user ids, compared against sender, recipient and friendship columns in the backend's
     * rows.
     */
    const val ANA = "11111111-1111-4111-8111-111111111111"
    const val BRUNO = "22222222-2222-4222-8222-222222222222"
    const val CARLA = "33333333-3333-4333-8333-333333333333"
    const val DIEGO = "44444444-4444-4444-8444-444444444444"

    /** The other member, straight against the stand-in over HTTP, as the app's own calls go. */
    object Other {
        private val context get() = ApplicationProvider.getApplicationContext<Context>()

        /**
         * Opens a connection to the app's configured backend URL plus path; every request carries
         * the app's anon key, and a token, when given, goes as a Bearer header.
         */
        fun http(method: String, path: String, body: Any? = null, token: String? = null): String {
            val http = URL(context.getString(R.string.orbita_backend_url) + path).openConnection() as HttpURLConnection
            http.requestMethod = method
            http.setRequestProperty("apikey", context.getString(R.string.orbita_anon_key))
            http.setRequestProperty("Content-Type", "application/json")
            http.setRequestProperty("Prefer", "return=representation")
            token?.let { http.setRequestProperty("Authorization", "Bearer $it") }
            // Any body is sent as its toString, so a JSONObject and a plain string both work.
            if (body != null) { http.doOutput = true; http.outputStream.use { it.write(body.toString().toByteArray()) } }
            // Any status of 300 or above throws IllegalStateException naming the path and code;
            // the error body is never read.
            check(http.responseCode < 300) { "$path: ${http.responseCode}" }
            return http.inputStream.bufferedReader().readText()
        }

        /**
         * Password grant for a seeded account; returns only the access token, which rpc and http
         * then pass along.
         */
        fun signIn(email: String): String =
            JSONObject(http("POST", "/auth/v1/token?grant_type=password", JSONObject().put("email", email).put("password", "senha12345"))).getString("access_token")

        fun rpc(token: String, fn: String, args: JSONObject): String = http("POST", "/rest/v1/rpc/$fn", args, token)

        /**
         * Reads a whole table from the backend's /__store route and turns the JSON array into a
         * list in the order served.
         */
        fun rows(table: String): List<JSONObject> = JSONArray(http("GET", "/__store/$table")).let { a -> List(a.length()) { a.getJSONObject(it) } }
    }

    /** Waits for [condition] while the main looper's clock moves on, so the app's polling loops run. */
    fun AndroidComposeTestRule<*, *>.poll(condition: () -> Boolean) =
        waitUntil(timeoutMillis = 15_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); condition() }

    /**
     * A single look at the unmerged tree, matching text or content description, with no waiting.
     */
    fun AndroidComposeTestRule<*, *>.shown(text: String) = onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each check in poll first idles the main looper by 100 ms of clock; waitUntil throws if the
     * text is still missing after 15 seconds.
     */
    fun AndroidComposeTestRule<*, *>.waitText(text: String) = poll { shown(text) }

    /**
     * Expects the sign-in fields on screen and finishes only once the text Conversar em
     * #boas-vindas appears after signing in.
     */
    fun AndroidComposeTestRule<*, *>.signInAsAna() {
        onNodeWithText("E-mail").performTextInput("ana@orbita.local")
        onNodeWithText("Senha").performTextInput("senha12345")
        onNodeWithText("Acessar").performClick()
        waitText("Conversar em #boas-vindas")
    }
}
