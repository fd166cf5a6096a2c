/*
 * Completes a suspended coroutine with the ICE servers fetched over an OkHttp call. A successful
 * body must be a JSON object with an iceServers array, and each entry becomes a
 * PeerConnection.IceServer with its urls, username and credential. Transport failures, non-success
 * status codes and parse errors all resume the continuation with an exception, and each resume is
 * guarded by isActive so a cancelled continuation is left alone.
 */
package works.orbita.comunidade

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.PeerConnection

class IceServersCallback(private val continuation: CancellableContinuation<List<PeerConnection.IceServer>>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isActive) continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early returns.
        response.use { httpResponse ->
            if (!continuation.isActive) return
            if (!httpResponse.isSuccessful) {
                continuation.resumeWithException(IllegalStateException("ICE indisponível"))
                return
            }
            // A body that can't be read or parsed fails the continuation instead of escaping the callback.
            try {
                val array = JSONObject(httpResponse.body?.string() ?: "").getJSONArray("iceServers")
                if (continuation.isActive) {
                    continuation.resume(List(array.length()) { index ->
                        val item = array.getJSONObject(index)
                        // urls may be an array or a single value, so "stun:x" becomes a one-item
                        // list.
                        val urls = item.get("urls").let { if (it is JSONArray) List(it.length(), it::getString) else listOf(it.toString()) }
                        PeerConnection.IceServer.builder(urls)
                            .setUsername(item.optString("username"))
                            .setPassword(item.optString("credential"))
                            .createIceServer()
                    })
                }
            } catch (e: Exception) {
                if (continuation.isActive) continuation.resumeWithException(e)
            }
        }
    }
}
