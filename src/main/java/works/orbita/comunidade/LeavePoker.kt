/*
 * Tells the poker service that a native client is leaving a channel by POSTing JSON to the leave
 * endpoint. leavePokerRequest builds the single request shape used by two paths. leavePoker runs
 * it blocking on the IO dispatcher and writes the outcome into Compose state. LeavePokerCallback
 * handles an enqueued call whose result is dropped.
 */
package works.orbita.comunidade

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

internal val pokerHttp = OkHttpClient()

internal fun leavePokerRequest(pokerUrl: String, token: String?, channelId: String, clientId: String): Request {
    val body = JSONObject().put("channel", channelId).put("nativeClient", clientId).toString()
    val builder = Request.Builder().url("$pokerUrl/poker/leave").post(body.toRequestBody("application/json".toMediaType()))
    // With a null token the request still goes out, just without authentication.
    if (token != null) builder.header("Authorization", "Bearer $token")
    return builder.build()
}

internal class LeavePokerCallback : Callback {
    override fun onFailure(call: Call, e: IOException) = Unit
    /**
     * Closing the response returns its connection to the shared client.
     */
    override fun onResponse(call: Call, response: Response) = response.close()
}

/** Notifica a saída da mesa e chama onClose somente após sucesso confirmado. */
internal suspend fun leavePoker(
    onClose: () -> Unit,
    pokerUrl: String,
    channelId: String,
    clientId: String,
    tokenState: State<String?>,
    closingState: MutableState<Boolean>,
    closeErrorState: MutableState<String?>,
) {
    val left = withContext(Dispatchers.IO) {
        // Any thrown exception, like a non-2xx status, yields false.
        runCatching {
            pokerHttp.newCall(leavePokerRequest(pokerUrl, tokenState.value, channelId, clientId))
                .execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }
    if (left) {
        onClose()
    } else {
        // Resetting this re-enables the exit button so the user can retry.
        closingState.value = false
        closeErrorState.value = "Não foi possível sair da mesa. Tente novamente."
    }
}
