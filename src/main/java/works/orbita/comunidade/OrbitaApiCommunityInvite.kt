/*
 * Gets an invite for one server from the get_or_create_community_server_invite RPC, on the IO
 * dispatcher, using the session passed through refreshIfNeeded.
 */
package works.orbita.comunidade

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.json.JSONTokener

suspend fun OrbitaApi.communityInvite(serverId: String, session: OrbitaSession): String = withContext(Dispatchers.IO) {
    val body = JSONObject().put("target_server_id", serverId)
    val request = authorizedRequest("$baseUrl/rest/v1/rpc/get_or_create_community_server_invite", refreshIfNeeded(session))
        .post(body.toString().toRequestBody(jsonType))
        .build()
    // The body is parsed with JSONTokener, so only a bare JSON string is accepted as the invite;
    // any other value raises an error.
    val raw = executeRawText(request)
    (JSONTokener(raw).nextValue() as? String) ?: error("Convite não retornado pelo servidor.")
}
