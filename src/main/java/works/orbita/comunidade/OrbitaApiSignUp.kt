/*
 * Creates an account in two steps. The validate_community_invite RPC must first report the
 * normalized invite code as valid. The auth signup endpoint is then called with the display name
 * and the code as user metadata, and a status message is returned instead of a session.
 */
package works.orbita.comunidade

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

suspend fun OrbitaApi.signUp(inviteCode: String, name: String, email: String, password: String): String = withContext(Dispatchers.IO) {
        val code = normalizeInviteCode(inviteCode)
        val validationBodyText = JSONObject().put("input_code", code).toString()
        val validationResult = executeArrayOrObject(
            Request.Builder()
                .url("$baseUrl/rest/v1/rpc/validate_community_invite")
                .post(validationBodyText.toRequestBody(jsonType))
                .header("apikey", apiKey)
                .build(),
        )
        // The RPC may answer with an array, whose first object is used, or with a single object;
        // anything else counts as invalid.
        val validation = when (validationResult) {
            is JSONArray -> validationResult.optJSONObject(0)
            is JSONObject -> validationResult
            else -> null
        }
        if (validation == null || !validation.optBoolean("valid", false)) {
            error("Convite inválido ou sem usos disponíveis.")
        }

        // A blank name falls back to the email's part before '@', so "user@host" gets the display
        // name "user".
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put(
                "data",
                JSONObject()
                    .put("display_name", name.trim().ifBlank { email.substringBefore('@') })
                    .put("invite_code", code),
            )
        val response = executeJson(
            Request.Builder()
                .url("$baseUrl/auth/v1/signup?redirect_to=${encode("https://comunidade.example/confirmar-email")}")
                .post(body.toString().toRequestBody(jsonType))
                .header("apikey", apiKey)
                .build(),
        )
        // A non-blank access_token means the account can be used at once, so its session is saved;
        // otherwise the email still has to be confirmed.
        val token = response.optString("access_token")
        if (token.isNotBlank()) {
            saveSession(parseSession(response))
            "Conta criada e conectada."
        } else {
            "Conta criada. Confirme seu e-mail para entrar."
        }
    }
