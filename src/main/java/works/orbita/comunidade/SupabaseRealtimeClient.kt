/*
 * Keeps one Phoenix-protocol WebSocket to a Supabase Realtime channel. connect builds the socket
 * URL and, on open, joins the topic with broadcast and presence settings, then starts a 20-second
 * heartbeat loop. Each incoming frame goes through handle: join replies reach onReady, broadcasts
 * reach onBroadcast, and presence messages update the presences map, which is flattened for the
 * presence callbacks. track, broadcast and updateAccessToken all send through send, which stamps a
 * fresh ref and the current joinRef on each frame. Every failure path goes through notifyFailure,
 * so onFailure fires at most once per connect and not after close.
 */
package works.orbita.comunidade

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * onPresenceSync defaults to onPresence, so full snapshots and diffs reach the same callback
 * unless a separate one is given.
 */
class SupabaseRealtimeClient(
    private val realtimeUrl: String,
    private val anonKey: String,
    private val topicName: String,
    initialAccessToken: String,
    private val presenceKey: String? = null,
    private val onReady: () -> Unit,
    private val onBroadcast: (String, JSONObject) -> Unit,
    private val onPresence: (List<JSONObject>) -> Unit,
    private val onFailure: (String) -> Unit,
    private val onPresenceSync: (List<JSONObject>) -> Unit = onPresence,
) {
    private val client = OkHttpClient.Builder().retryOnConnectionFailure(true).build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var socket: WebSocket? = null
    /**
     * Shared by the join, heartbeats and every send; each use takes the next value as a string,
     * starting at 1.
     */
    private val refs = AtomicLong(1L)
    private val topic = "realtime:$topicName"
    /**
     * Maps each presence key to its metas; insertion order decides the order of the flattened
     * lists passed to the callbacks.
     */
    private val presences = LinkedHashMap<String, MutableList<JSONObject>>()

    /**
     * Stays "1" until onOpen assigns the join's ref; only an ok reply carrying this ref triggers
     * onReady.
     */
    private var joinRef = "1"
    @Volatile private var accessToken = initialAccessToken
    private val closedByClient = AtomicBoolean(false)
    /**
     * Reset by connect, so each connection reports at most one failure.
     */
    private val failureNotified = AtomicBoolean(false)
    private var heartbeat: Job? = null
    /**
     * Ref of the heartbeat still awaiting a reply, or null when none is outstanding.
     */
    @Volatile private var pendingHeartbeatRef: String? = null

    fun connect() {
        closedByClient.set(false)
        failureNotified.set(false)
        // A heartbeat loop left from an earlier socket would otherwise send on this one and share its pending ref.
        heartbeat?.cancel()
        pendingHeartbeatRef = null
        val base = realtimeUrl.replace("https://", "wss://").replace("http://", "ws://").trimEnd('/')
        val url = "$base/realtime/v1/websocket?apikey=$anonKey&vsn=1.0.0"
        socket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A close that happens before the socket opens must not lead to a join.
                if (closedByClient.get()) return
                joinRef = refs.getAndIncrement().toString()
                // With "self" false this client's own broadcasts are not echoed back, and the
                // presence key is added only when one was given.
                val join = JSONObject()
                    .put("config", JSONObject()
                        .put("broadcast", JSONObject().put("ack", true).put("self", false))
                        .put("presence", JSONObject().put("enabled", true).apply { presenceKey?.let { put("key", it) } })
                        .put("postgres_changes", JSONArray())
                        .put("private", false))
                    .put("access_token", accessToken)
                send("phx_join", join, joinRef)
                // Heartbeat a cada 20 s; se o anterior não teve resposta, a conexão é dada como perdida.
                heartbeat = scope.launch {
                    while (isActive) {
                        delay(20_000)
                        // Example: a heartbeat at 20 s sets ref "7"; its reply clears the ref in
                        // handle; if no reply arrives by 40 s, this check ends the loop.
                        if (pendingHeartbeatRef != null) {
                            notifyFailure("A conexão em tempo real deixou de responder.")
                            // cancel also triggers the listener's onFailure, but failureNotified
                            // is already set, so only one report reaches the caller.
                            webSocket.cancel()
                            return@launch
                        }
                        val ref = refs.getAndIncrement().toString()
                        pendingHeartbeatRef = ref
                        // Heartbeats target the "phoenix" topic with a null join_ref; send returns
                        // false when there is no socket or OkHttp refuses the frame.
                        if (!send("heartbeat", JSONObject(), ref = ref, joinRef = null, targetTopic = "phoenix")) {
                            pendingHeartbeatRef = null
                            notifyFailure("A conexão em tempo real ficou indisponível.")
                            return@launch
                        }
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // A malformed frame and an exception thrown by a callback inside handle both end
                // up here.
                runCatching { handle(JSONObject(text)) }
                    .onFailure { notifyFailure("Falha ao interpretar a sala em tempo real.") }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                notifyFailure(t.message ?: "Conexão em tempo real indisponível.")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Reports only closes the client did not start.
                if (!closedByClient.get()) notifyFailure("A conexão em tempo real foi encerrada.")
            }
        })
    }

    fun track(meta: JSONObject) {
        send("presence", JSONObject().put("type", "presence").put("event", "track").put("payload", meta))
    }

    fun broadcast(event: String, payload: JSONObject) {
        send("broadcast", JSONObject().put("type", "broadcast").put("event", event).put("payload", payload))
    }

    private fun handle(message: JSONObject) {
        // Events other than the four below are ignored.
        val event = message.optString("event")
        val payload = message.optJSONObject("payload") ?: JSONObject()
        when (event) {
            "phx_reply" -> {
                val replyRef = message.optString("ref")
                if (replyRef == pendingHeartbeatRef) pendingHeartbeatRef = null
                // A reply with any other status, or one to a different ref, does not signal
                // readiness.
                if (payload.optString("status") == "ok" && replyRef == joinRef) onReady()
            }
            "broadcast" -> onBroadcast(payload.optString("event"), payload.optJSONObject("payload") ?: JSONObject())
            "presence_state" -> {
                // A full state replaces every earlier entry.
                presences.clear()
                val keys = payload.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val entry = payload.optJSONObject(key)
                    val metas = entry?.optJSONArray("metas") ?: JSONArray()
                    // A key with no metas is kept with an empty list here, whereas the leave path
                    // removes such keys.
                    presences[key] = MutableList(metas.length()) { index -> metas.getJSONObject(index) }
                }
                onPresenceSync(presences.values.flatten())
            }
            "presence_diff" -> {
                // Joins are applied before leaves, so a meta that joins and leaves in the same
                // diff ends up removed.
                applyPresence(payload.optJSONObject("joins"), true)
                applyPresence(payload.optJSONObject("leaves"), false)
                emitPresence()
            }
        }
    }

    private fun applyPresence(entries: JSONObject?, joining: Boolean) {
        if (entries == null) return
        val keys = entries.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val entry = entries.optJSONObject(key)
            val metas = entry?.optJSONArray("metas") ?: JSONArray()
            if (joining) {
                val values = presences.getOrPut(key) { mutableListOf() }
                for (index in 0 until metas.length()) {
                    val item = metas.getJSONObject(index)
                    val ref = item.optString("phx_ref")
                    // Deduplicates by phx_ref, so a repeated join replaces the earlier meta; metas
                    // without phx_ref all read as "" and replace one another.
                    values.removeAll { it.optString("phx_ref") == ref }
                    values += item
                }
            } else {
                val leavingRefs = buildSet { for (i in 0 until metas.length()) add(metas.getJSONObject(i).optString("phx_ref")) }
                presences[key]?.removeAll { it.optString("phx_ref") in leavingRefs }
                // Dropping emptied keys keeps the map from gaining stale keys.
                if (presences[key].isNullOrEmpty()) presences.remove(key)
            }
        }
    }
    private fun emitPresence() { onPresence(presences.values.flatten()) }

    private fun send(
        event: String,
        payload: JSONObject,
        ref: String = refs.getAndIncrement().toString(),
        joinRef: String? = this@SupabaseRealtimeClient.joinRef,
        targetTopic: String = topic,
    ): Boolean {
        val message = JSONObject()
            .put("topic", targetTopic)
            .put("event", event)
            .put("payload", payload)
            .put("ref", ref)
            .put("join_ref", joinRef ?: JSONObject.NULL)
        return socket?.send(message.toString()) == true
    }

    fun updateAccessToken(newAccessToken: String) {
        // The new token is stored even when send fails, so the next join in onOpen uses it.
        if (newAccessToken.isBlank() || newAccessToken == accessToken) return
        accessToken = newAccessToken
        send("access_token", JSONObject().put("access_token", newAccessToken))
    }

    private fun notifyFailure(message: String) {
        // compareAndSet lets only the first failure through, even when several listener callbacks
        // race.
        if (!closedByClient.get() && failureNotified.compareAndSet(false, true)) onFailure(message)
    }

    fun close() {
        // Repeated calls return here, so the leave and the socket close run only once.
        if (!closedByClient.compareAndSet(false, true)) return
        heartbeat?.cancel()
        pendingHeartbeatRef = null
        // The leave is queued before the close frame; runCatching keeps an error in send from
        // skipping the steps below.
        runCatching { send("phx_leave", JSONObject()) }
        socket?.close(1000, "leave")
        socket = null
        // Cancels the heartbeat and every other coroutine launched in this scope.
        scope.coroutineContext[Job]?.cancel()
    }
}
