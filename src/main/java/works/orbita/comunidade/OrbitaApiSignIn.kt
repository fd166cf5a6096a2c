/*
 * Logs in with the password grant of the auth token endpoint and turns the JSON reply into an
 * OrbitaSession through parseSession.
 */
package works.orbita.comunidade

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun OrbitaApi.signIn(email: String, password: String): OrbitaSession = withContext(Dispatchers.IO) {
        // Only the email is trimmed; the password is sent as typed, so leading or trailing spaces
        // in it count.
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
        val response = executeJson(
            Request.Builder()
                .url("$baseUrl/auth/v1/token?grant_type=password")
                .post(body.toString().toRequestBody(jsonType))
                .header("apikey", apiKey)
                .build(),
        )
        parseSession(response)
    }
