/*
 * Wraps a REST backend for the community app: sessions, profiles, servers, channels, messages,
 * direct messages and calls, legal consent, cosmetics and a tic-tac-toe voice activity. The
 * session is kept in private SharedPreferences by savedSession and saveSession. Each table read or
 * RPC goes through select, rpc, rpcObject or write, and each of these first passes the session
 * through refreshIfNeeded, so every request uses a token with more than two minutes left.
 * Responses are parsed with org.json and mapped to app types by private extension functions. When
 * a refresh fails permanently, the stored session is cleared and sessionExpired is set to true.
 */
package works.orbita.comunidade

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * expiresAt is in epoch seconds, as parseSession and refreshIfNeeded compute it. origin records
 * which backend issued the session, and savedSession checks it.
 */
data class OrbitaSession(
    val userId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val origin: String,
)

data class ServerMember(val profile: OrbitaProfile, val role: String)

/**
 * Thrown only by refreshIfNeeded, after the stored session has been cleared and sessionExpired
 * raised.
 */
class SessionExpiredException : IllegalStateException("Sua sessão expirou. Entre novamente para continuar de onde parou.")

/**
 * Client of the Supabase-style backend: auth under /auth/v1, tables and RPCs under /rest/v1.
 */
class OrbitaApi(context: Context) {
    /**
     * Trailing slashes are trimmed so that every "$baseUrl/..." path joins with exactly one slash.
     */
    val baseUrl: String = context.getString(R.string.orbita_backend_url).trimEnd('/')
    val apiKey: String = context.getString(R.string.orbita_anon_key)
    val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Uses the application context, so the preferences do not hold on to an Activity.
     */
    private val preferences = context.applicationContext.getSharedPreferences("orbita_session", Context.MODE_PRIVATE)
    /**
     * Goes true only in refreshIfNeeded and back to false each time a non-null session is saved.
     */
    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    /**
     * Form encoding: a space becomes "+", and reserved characters such as "," and "(" are
     * percent-escaped, so ids can sit safely inside filter values.
     */
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Returns null when any of the string keys is missing. A missing expires_at reads as 0, which
     * counts as expired, so the first request refreshes.
     */
    fun savedSession(): OrbitaSession? {
        val origin = preferences.getString("origin", null) ?: return null
        // A session saved for another backend is never sent to this one.
        if (!sessionBelongsToBackend(origin, baseUrl)) {
            // Clears every stored key, so a later call returns null at the origin check.
            saveSession(null)
            return null
        }
        return OrbitaSession(
            userId = preferences.getString("user_id", null) ?: return null,
            accessToken = preferences.getString("access_token", null) ?: return null,
            refreshToken = preferences.getString("refresh_token", null) ?: return null,
            expiresAt = preferences.getLong("expires_at", 0),
            origin = origin,
        )
    }

    fun saveSession(session: OrbitaSession?) {
        if (session == null) {
            // clear() wipes the whole preferences file, not only the five session keys.
            preferences.edit().clear().apply()
            return
        }
        preferences.edit()
            .putString("user_id", session.userId)
            .putString("access_token", session.accessToken)
            .putString("refresh_token", session.refreshToken)
            .putLong("expires_at", session.expiresAt)
            .putString("origin", session.origin)
            .apply()
        // A newly stored session cancels any earlier expiry signal.
        _sessionExpired.value = false
    }

    /**
     * Throws if user.id, access_token or refresh_token is missing.
     */
    fun parseSession(json: JSONObject): OrbitaSession = OrbitaSession(
        userId = json.getJSONObject("user").getString("id"),
        accessToken = json.getString("access_token"),
        refreshToken = json.getString("refresh_token"),
        expiresAt = json.optLong("expires_at").takeIf { it > 0 } ?: (System.currentTimeMillis() / 1000 + json.optLong("expires_in", 3600)),
        origin = canonicalBackendOrigin(baseUrl) ?: baseUrl,
    )

    /**
     * The caller still chooses the method and calls build(). The session passed in should already
     * be refreshed.
     */
    fun authorizedRequest(url: String, session: OrbitaSession): Request.Builder = Request.Builder()
        .url(url)
        .header("apikey", apiKey)
        .header("Authorization", "Bearer ${session.accessToken}")

    /**
     * Returns the body text on 2xx. On any other status, it throws OrbitaApiException built from
     * the JSON error body, where one exists.
     */
    fun executeRawText(request: Request): String = client.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // A body that is not JSON leaves body null, so every field is null and the message
            // falls back to "HTTP <code>", for example "HTTP 502".
            val body = runCatching { JSONObject(text) }.getOrNull()
            // A field counts only when it is present, not JSON null and not blank.
            fun field(name: String) = body?.optString(name)?.takeIf { it.isNotBlank() && !body.isNull(name) }
            // The message is the first of msg, message, error_description and error. The code is
            // error_code, then "code" if it is a string, then error. Retry-After is kept only in
            // its whole-seconds form; a date value gives null.
            throw OrbitaApiException(
                statusCode = response.code,
                retryAfterSeconds = response.header("Retry-After")?.trim()?.toIntOrNull(),
                message = field("msg") ?: field("message") ?: field("error_description") ?: field("error") ?: "HTTP ${response.code}",
                errorCode = field("error_code") ?: (body?.opt("code") as? String) ?: field("error"),
            )
        }
        text
    }

    /**
     * A blank body gives null. Otherwise it gives a JSONArray, a JSONObject, or a bare JSON value.
     */
    fun executeArrayOrObject(request: Request): Any? =
        executeRawText(request).takeIf { it.isNotBlank() }?.let { JSONTokener(it).nextValue() }

    /**
     * An array, a blank body or a scalar all become an empty object rather than an error.
     */
    fun executeJson(request: Request): JSONObject =
        executeArrayOrObject(request) as? JSONObject ?: JSONObject()

    /**
     * Returns a session valid for at least two more minutes. Refreshes run one at a time, and a
     * newer saved session of the same user is reused, so a used refresh token is never sent twice.
     */
    fun refreshIfNeeded(session: OrbitaSession): OrbitaSession = synchronized(refreshLock) {
        // Another caller may already have refreshed and saved a later session for the same user.
        // In that case the saved one is used, and its refresh token is the current one.
        val current = savedSession()?.takeIf { it.userId == session.userId && it.expiresAt > session.expiresAt } ?: session
        // Example: with expiresAt 1,000,300 and now 1,000,000, 300 s remain and the session is
        // returned as is. At 100 s left, it refreshes.
        if (current.expiresAt - System.currentTimeMillis() / 1000 > 120) return current
        // The token request carries only the apikey header, because the access token may already
        // be expired.
        val response = try {
            executeJson(
                Request.Builder()
                    .url("$baseUrl/auth/v1/token?grant_type=refresh_token")
                    .post(JSONObject().put("refresh_token", current.refreshToken).toString().toRequestBody(jsonType))
                    .header("apikey", apiKey)
                    .build(),
            )
        } catch (error: OrbitaApiException) {
            // Failures that are not permanent are rethrown with the stored session untouched, so a
            // later call can try again.
            if (!isPermanentRefreshFailure(error.statusCode, error.errorCode)) throw error
            saveSession(null)
            _sessionExpired.value = true
            throw SessionExpiredException()
        }
        // The new session is saved before it is returned, so the next caller's savedSession check
        // sees it.
        parseSession(response).also(::saveSession)
    }

    /**
     * Moves the blocking refresh, which may perform network I/O under the lock, onto the IO
     * dispatcher.
     */
    suspend fun refreshSessionIfNeeded(session: OrbitaSession): OrbitaSession = withContext(Dispatchers.IO) { refreshIfNeeded(session) }

    /**
     * Fails with "Perfil não encontrado." when the user's profile row is missing. A non-array
     * list_my_servers result gives an empty server list.
     */
    suspend fun bootstrap(session: OrbitaSession): BootstrapData = withContext(Dispatchers.IO) {
        val profile = select(session, "profiles?id=eq.${encode(session.userId)}&select=$profileColumns").objects().firstOrNull()?.toProfile()
            ?: error("Perfil não encontrado.")
        BootstrapData(profile, (rpc(session, "list_my_servers") as? JSONArray).objects().map { it.toServer() })
    }

    /**
     * Channels come back sorted by position. A missing type defaults to "text", and a null topic
     * or category stays null.
     */
    suspend fun loadChannels(session: OrbitaSession, serverId: String): List<OrbitaChannel> = withContext(Dispatchers.IO) {
        select(session, "channels?server_id=eq.${encode(serverId)}&select=id,server_id,name,topic,type,position,category_id&order=position.asc").objects().map {
            OrbitaChannel(it.getString("id"), it.getString("server_id"), it.optString("name"), it.text("topic"), it.optString("type", "text"), it.optInt("position"), it.text("category_id"))
        }
    }

    suspend fun loadCategories(session: OrbitaSession, serverId: String): List<OrbitaCategory> = withContext(Dispatchers.IO) {
        select(session, "channel_categories?server_id=eq.${encode(serverId)}&select=id,server_id,name,position&order=position.asc").objects().map {
            OrbitaCategory(it.getString("id"), it.getString("server_id"), it.optString("name"), it.optInt("position"))
        }
    }

    /**
     * Needs two requests: member rows, then one batched profile lookup. A member whose profile is
     * not returned is dropped. A missing role reads as "member".
     */
    suspend fun loadMembers(session: OrbitaSession, serverId: String): List<ServerMember> = withContext(Dispatchers.IO) {
        val rows = select(session, "server_members?server_id=eq.${encode(serverId)}&select=user_id,role").objects()
        val profiles = profilesById(session, rows.map { it.getString("user_id") })
        rows.mapNotNull { row -> profiles[row.getString("user_id")]?.let { ServerMember(it, row.optString("role", "member")) } }
    }

    /**
     * Gives false when the server row is not returned or lacks the flag.
     */
    suspend fun communityHasOrbitaPlus(session: OrbitaSession, serverId: String): Boolean = withContext(Dispatchers.IO) {
        select(session, "servers?id=eq.${encode(serverId)}&select=orbita_plus").objects().firstOrNull()?.optBoolean("orbita_plus") ?: false
    }

    /**
     * The action key defaults to community access. It must match what acceptLegalDocuments is
     * later called with for the same documents.
     */
    suspend fun loadRequiredLegalDocuments(session: OrbitaSession, serverId: String, action: String = "community_access"): List<LegalDocument> = withContext(Dispatchers.IO) {
        (rpc(session, "required_legal_documents", JSONObject().put("target_server_id", serverId).put("action_key", action)) as? JSONArray).objects().map {
            LegalDocument(it.getString("id"), it.optString("key"), it.optString("version"), it.optString("title"), it.optString("summary"), it.optString("content"))
        }
    }

    /**
     * The RPC result is ignored. A failure surfaces only as the exception from executeRawText.
     */
    suspend fun acceptLegalDocuments(session: OrbitaSession, serverId: String, documentIds: List<String>, action: String = "community_access") {
        withContext(Dispatchers.IO) {
            rpc(session, "accept_legal_documents", JSONObject().put("target_server_id", serverId).put("document_ids", JSONArray(documentIds)).put("action_key", action))
        }
    }

    suspend fun loadMessages(session: OrbitaSession, channelId: String): List<OrbitaMessage> = withContext(Dispatchers.IO) {
        // Takes the newest 50 by created_at descending, then reverses them. Of messages 1–80, the
        // list is 31–80, oldest first.
        val rows = select(session, "messages?channel_id=eq.${encode(channelId)}&select=id,channel_id,author_id,content,created_at,edited_at&order=created_at.desc&limit=50").objects().reversed()
        val authors = profilesById(session, rows.map { it.getString("author_id") })
        rows.map { it.toMessage(authors) }
    }

    /**
     * Content is trimmed before sending. Mention offsets are sent as given. The returned message
     * has no author profile, because an empty author map is passed.
     */
    suspend fun sendMessage(session: OrbitaSession, channelId: String, content: String, mentions: List<MessageMention>): OrbitaMessage = withContext(Dispatchers.IO) {
        val mentionRows = JSONArray(mentions.map { JSONObject().put("user_id", it.userId).put("start_offset", it.startOffset).put("end_offset", it.endOffset) })
        rpcObject(session, "send_message", JSONObject().put("target_channel_id", channelId).put("message_content", content.trim()).put("mentions", mentionRows)).toMessage(emptyMap())
    }

    suspend fun loadEvents(session: OrbitaSession, serverId: String): List<OrbitaEvent> = withContext(Dispatchers.IO) {
        select(session, "events?server_id=eq.${encode(serverId)}&select=id,name,description,image_url,starts_at,recurrence,channel_id&order=starts_at.asc").objects().map {
            OrbitaEvent(it.getString("id"), it.optString("name"), it.text("description").orEmpty(), it.text("image_url"), it.optString("starts_at"), it.text("recurrence").orEmpty(), it.text("channel_id").orEmpty())
        }
    }

    /**
     * A notification is read when read_at is non-null. The actor is null when actor_id is absent
     * or its profile was not returned.
     */
    suspend fun loadNotifications(session: OrbitaSession): List<OrbitaNotification> = withContext(Dispatchers.IO) {
        val rows = select(session, "notifications?user_id=eq.${encode(session.userId)}&select=id,server_id,channel_id,message_id,type,created_at,read_at,actor_id&order=created_at.desc&limit=50").objects()
        val actors = profilesById(session, rows.mapNotNull { it.text("actor_id") })
        rows.map {
            OrbitaNotification(it.getString("id"), it.optString("server_id"), it.optString("channel_id"), it.optString("message_id"), it.optString("type"), it.optString("created_at"), it.text("read_at") != null, it.text("actor_id")?.let(actors::get))
        }
    }

    suspend fun markNotificationRead(session: OrbitaSession, notificationId: String) {
        withContext(Dispatchers.IO) { rpc(session, "mark_notification_read", JSONObject().put("target_notification_id", notificationId)) }
    }

    /**
     * Lists up to 200 other users by display name and leaves out the signed-in user.
     */
    suspend fun loadSocialProfiles(session: OrbitaSession): List<OrbitaProfile> = withContext(Dispatchers.IO) {
        select(session, "profiles?id=neq.${encode(session.userId)}&select=$profileColumns&order=display_name.asc&limit=200").objects().map { it.toProfile() }
    }

    /**
     * The or filter matches friendships where the user is on either side, so both sent and
     * received requests appear.
     */
    suspend fun loadFriendships(session: OrbitaSession): List<OrbitaFriendship> = withContext(Dispatchers.IO) {
        val me = encode(session.userId)
        select(session, "friendships?or=(requester_id.eq.$me,addressee_id.eq.$me)&select=id,requester_id,addressee_id,status,updated_at").objects().map {
            OrbitaFriendship(it.getString("id"), it.getString("requester_id"), it.getString("addressee_id"), it.optString("status"), it.optString("updated_at"))
        }
    }

    suspend fun friendAction(session: OrbitaSession, targetUserId: String, action: String) {
        withContext(Dispatchers.IO) { rpc(session, "friend_action", JSONObject().put("target_user_id", targetUserId).put("friend_action", action)) }
    }

    /**
     * Loads every direct message the user sent or received, oldest first, with no limit.
     */
    suspend fun loadDirectMessages(session: OrbitaSession): List<OrbitaDirectMessage> = withContext(Dispatchers.IO) {
        val me = encode(session.userId)
        select(session, "direct_messages?or=(sender_id.eq.$me,recipient_id.eq.$me)&select=id,sender_id,recipient_id,content,created_at,read_at&order=created_at.asc").objects().map { it.toDirectMessage() }
    }

    suspend fun markDirectMessagesRead(session: OrbitaSession, userId: String) {
        withContext(Dispatchers.IO) { rpc(session, "mark_direct_messages_read", JSONObject().put("other_user_id", userId)) }
    }

    /**
     * A plain table insert, not an RPC. The sender id comes from the session, and the content is
     * sent as given.
     */
    suspend fun sendDirectMessage(session: OrbitaSession, targetUserId: String, content: String): OrbitaDirectMessage = withContext(Dispatchers.IO) {
        write(session, "POST", "direct_messages", JSONObject().put("sender_id", session.userId).put("recipient_id", targetUserId).put("content", content)).toDirectMessage()
    }

    /**
     * Only calls still ringing or accepted are returned, newest first.
     */
    suspend fun loadDirectCalls(session: OrbitaSession): List<OrbitaDirectCall> = withContext(Dispatchers.IO) {
        val me = encode(session.userId)
        select(session, "direct_calls?or=(caller_id.eq.$me,callee_id.eq.$me)&status=in.(ringing,accepted)&select=id,caller_id,callee_id,kind,status,created_at,updated_at&order=created_at.desc").objects().map { it.toDirectCall() }
    }

    suspend fun startDirectCall(session: OrbitaSession, targetUserId: String, kind: String): OrbitaDirectCall = withContext(Dispatchers.IO) {
        rpcObject(session, "start_direct_call", JSONObject().put("target_user_id", targetUserId).put("call_kind", kind)).toDirectCall()
    }

    suspend fun directCallAction(session: OrbitaSession, callId: String, action: String): OrbitaDirectCall = withContext(Dispatchers.IO) {
        rpcObject(session, "direct_call_action", JSONObject().put("target_call_id", callId).put("call_action", action)).toDirectCall()
    }

    /**
     * Both values are trimmed. The PATCH is filtered to the user's own row, and write returns the
     * first updated row.
     */
    suspend fun updateProfile(session: OrbitaSession, displayName: String, headline: String): OrbitaProfile = withContext(Dispatchers.IO) {
        write(session, "PATCH", "profiles?id=eq.${encode(session.userId)}", JSONObject().put("display_name", displayName.trim()).put("headline", headline.trim())).toProfile()
    }

    suspend fun loadMyFonts(session: OrbitaSession): List<OrbitaFontItem> = withContext(Dispatchers.IO) {
        (rpc(session, "list_my_fonts") as? JSONArray).objects().map {
            OrbitaFontItem(it.getString("slug"), it.optString("display_name"), it.optString("description"), it.optBoolean("owned"), it.optBoolean("equipped"))
        }
    }

    suspend fun setMyFont(session: OrbitaSession, slug: String?) {
        // A null slug is sent as JSON null.
        withContext(Dispatchers.IO) { rpc(session, "set_my_font", JSONObject().put("font_slug", slug ?: JSONObject.NULL)) }
    }

    suspend fun loadMyCosmetics(session: OrbitaSession): List<OrbitaCosmeticItem> = withContext(Dispatchers.IO) {
        (rpc(session, "list_my_cosmetics") as? JSONArray).objects().map {
            OrbitaCosmeticItem(it.getString("slug"), it.optString("display_name"), it.optString("description"), it.optString("accent_color"), it.optBoolean("owned"), it.optBoolean("equipped"))
        }
    }

    suspend fun setMyCosmetic(session: OrbitaSession, item: OrbitaCosmeticItem) {
        withContext(Dispatchers.IO) { rpc(session, "set_my_cosmetic", JSONObject().put("cosmetic_slug", item.slug)) }
    }

    suspend fun loadVoiceActivity(session: OrbitaSession, channelId: String): OrbitaActivitySession? = withContext(Dispatchers.IO) {
        // Gives the most recently updated active session in the channel, or null when there is
        // none.
        select(session, "voice_activity_sessions?channel_id=eq.${encode(channelId)}&status=eq.active&select=$activityColumns&order=updated_at.desc&limit=1").objects().firstOrNull()?.toActivity()
    }

    suspend fun loadVoiceActivityParticipants(session: OrbitaSession, activityId: String): List<OrbitaActivityParticipant> = withContext(Dispatchers.IO) {
        select(session, "voice_activity_participants?session_id=eq.${encode(activityId)}&select=session_id,user_id,role,joined_at&order=joined_at.asc").objects().map {
            OrbitaActivityParticipant(it.getString("session_id"), it.getString("user_id"), it.optString("role"), it.optString("joined_at"))
        }
    }

    suspend fun launchVoiceActivity(session: OrbitaSession, channelId: String): OrbitaActivitySession = withContext(Dispatchers.IO) {
        // The activity key is fixed, so every launch starts tic-tac-toe.
        rpcObject(session, "launch_voice_activity", JSONObject().put("target_channel_id", channelId).put("activity_key", "tic_tac_toe")).toActivity()
    }

    suspend fun joinVoiceActivity(session: OrbitaSession, activityId: String): OrbitaActivitySession = activityAction(session, "join_voice_activity", activityId)

    suspend fun moveVoiceActivity(session: OrbitaSession, activityId: String, cell: Int): OrbitaActivitySession = activityAction(session, "move_voice_activity", activityId, cell)

    suspend fun restartVoiceActivity(session: OrbitaSession, activityId: String): OrbitaActivitySession = activityAction(session, "restart_voice_activity", activityId)

    suspend fun endVoiceActivity(session: OrbitaSession, activityId: String) {
        withContext(Dispatchers.IO) { rpc(session, "end_voice_activity", JSONObject().put("target_session_id", activityId)) }
    }

    suspend fun leaveVoiceActivity(session: OrbitaSession, activityId: String) {
        withContext(Dispatchers.IO) { rpc(session, "leave_voice_activity", JSONObject().put("target_session_id", activityId)) }
    }

    suspend fun invitePreview(session: OrbitaSession, code: String): JSONObject = withContext(Dispatchers.IO) {
        rpcObject(session, "community_invite_preview", JSONObject().put("input_code", code))
    }

    suspend fun claimServerInvite(session: OrbitaSession, code: String): JSONObject = withContext(Dispatchers.IO) {
        rpcObject(session, "claim_community_server_invite", JSONObject().put("input_code", code))
    }

    /**
     * cell_index is added only for moves. Join and restart send only the session id.
     */
    private suspend fun activityAction(session: OrbitaSession, name: String, activityId: String, cell: Int? = null) = withContext(Dispatchers.IO) {
        rpcObject(session, name, JSONObject().put("target_session_id", activityId).apply { if (cell != null) put("cell_index", cell) }).toActivity()
    }

    /**
     * Any non-array response, including a blank body, reads as an empty list.
     */
    private fun select(session: OrbitaSession, pathAndQuery: String): JSONArray =
        executeArrayOrObject(authorizedRequest("$baseUrl/rest/v1/$pathAndQuery", refreshIfNeeded(session)).get().build()) as? JSONArray ?: JSONArray()

    /**
     * The body defaults to an empty JSON object, so parameterless RPCs still POST "{}".
     */
    private fun rpc(session: OrbitaSession, name: String, body: JSONObject = JSONObject()): Any? =
        executeArrayOrObject(authorizedRequest("$baseUrl/rest/v1/rpc/$name", refreshIfNeeded(session)).post(body.toString().toRequestBody(jsonType)).build())

    /**
     * An array result yields its first object. An empty array, a scalar or an empty body fails
     * with "Resposta vazia do servidor."
     */
    private fun rpcObject(session: OrbitaSession, name: String, body: JSONObject): JSONObject =
        when (val result = rpc(session, name, body)) {
            is JSONArray -> result.optJSONObject(0)
            is JSONObject -> result
            else -> null
        } ?: error("Resposta vazia do servidor.")

    /**
     * Prefer return=representation asks for the written rows back. Only an array response is
     * accepted, and its first object is returned.
     */
    private fun write(session: OrbitaSession, method: String, pathAndQuery: String, body: JSONObject): JSONObject {
        val request = authorizedRequest("$baseUrl/rest/v1/$pathAndQuery", refreshIfNeeded(session))
            .header("Prefer", "return=representation")
            .method(method, body.toString().toRequestBody(jsonType))
            .build()
        return (executeArrayOrObject(request) as? JSONArray)?.optJSONObject(0) ?: error("Resposta vazia do servidor.")
    }

    private fun profilesById(session: OrbitaSession, ids: List<String>): Map<String, OrbitaProfile> {
        // Returns early, so no request is made with an empty "in.()" filter.
        if (ids.isEmpty()) return emptyMap()
        // Duplicate ids are removed first, so 50 messages by 3 authors ask for 3 profiles.
        val list = ids.distinct().joinToString(",") { encode(it) }
        return select(session, "profiles?id=in.($list)&select=$profileColumns").objects().map { it.toProfile() }.associateBy { it.id }
    }

    private companion object {
        /**
         * One client and one refresh lock shared by every OrbitaApi instance, so refreshes are
         * serialized app-wide.
         */
        val client = OkHttpClient()
        val refreshLock = Any()
        const val profileColumns = "id,display_name,username,avatar_url,headline,status,display_font_slug,font_messages_enabled,profile_cosmetic_slug,profile_cosmetic_accent"
        const val activityColumns = "id,server_id,channel_id,activity_key,host_user_id,status,state,updated_at,expires_at"
    }
}

/**
 * Null becomes an empty list, and entries that are not objects are skipped.
 */
private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/** A missing key and a JSON null both give null, where optString would give "" or "null". */
private fun JSONObject.text(name: String): String? = if (isNull(name)) null else optString(name)

/**
 * Only id is required. A missing status reads as "online".
 */
private fun JSONObject.toProfile() = OrbitaProfile(
    id = getString("id"),
    displayName = optString("display_name"),
    username = text("username"),
    avatarUrl = text("avatar_url"),
    headline = text("headline"),
    status = text("status") ?: "online",
    displayFontSlug = text("display_font_slug"),
    fontMessagesEnabled = optBoolean("font_messages_enabled"),
    profileCosmeticSlug = text("profile_cosmetic_slug"),
    profileCosmeticAccent = text("profile_cosmetic_accent"),
)

/**
 * When accent_color is absent or null, a fixed default accent colour is used.
 */
private fun JSONObject.toServer() =
    OrbitaServer(getString("id"), optString("name"), text("description"), text("icon_url"), text("banner_url"), text("accent_color") ?: "#B8FF3B")

/**
 * The author is looked up by author_id and is null when it is missing from the map.
 */
private fun JSONObject.toMessage(authors: Map<String, OrbitaProfile>) =
    OrbitaMessage(getString("id"), optString("channel_id"), optString("author_id"), optString("content"), optString("created_at"), text("edited_at"), authors[optString("author_id")])

private fun JSONObject.toDirectMessage() =
    OrbitaDirectMessage(getString("id"), optString("sender_id"), optString("recipient_id"), optString("content"), optString("created_at"), text("read_at"))

private fun JSONObject.toDirectCall() =
    OrbitaDirectCall(getString("id"), optString("caller_id"), optString("callee_id"), optString("kind", "voice"), optString("status"), optString("created_at"), optString("updated_at"))

/**
 * A missing state object gives an empty board, turn "X", round 1 and no players or winner.
 */
private fun JSONObject.toActivity(): OrbitaActivitySession {
    val state = optJSONObject("state") ?: JSONObject()
    val board = state.optJSONArray("board")
    // The board always has 9 cells. Any value other than "X" or "O", or a short array, leaves an
    // empty string in that cell.
    return OrbitaActivitySession(
        id = getString("id"),
        serverId = optString("server_id"),
        channelId = optString("channel_id"),
        activityKey = optString("activity_key"),
        hostUserId = optString("host_user_id"),
        status = optString("status"),
        state = OrbitaTicTacToeState(
            board = List(9) { index -> board?.optString(index)?.takeIf { it == "X" || it == "O" }.orEmpty() },
            turn = state.optString("turn", "X"),
            winner = state.text("winner"),
            playerX = state.text("player_x"),
            playerO = state.text("player_o"),
            round = state.optInt("round", 1),
        ),
        updatedAt = optString("updated_at"),
        expiresAt = optString("expires_at"),
    )
}
