/*
 * Sends a password-recovery request for an email address to the auth recover endpoint, using only
 * the apikey header and no user session.
 */
package works.orbita.comunidade

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun OrbitaApi.requestPasswordReset(email: String) = withContext(Dispatchers.IO) {
        // The email is trimmed, and a fixed redirect address goes with the request.
        val body = JSONObject()
            .put("email", email.trim())
            .put("redirect_to", "https://comunidade.example/redefinir-senha")
        // The value from executeArrayOrObject is the function's result.
        executeArrayOrObject(
            Request.Builder()
                .url("$baseUrl/auth/v1/recover")
                .post(body.toString().toRequestBody(jsonType))
                .header("apikey", apiKey)
                .build(),
        )
    }
