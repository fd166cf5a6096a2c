// Local stand-in for the app's Supabase-style backend: the realtime websocket (Phoenix JSON protocol: join, heartbeat, presence, broadcast).
package stubs.backend

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class Realtime(private val backend: BackendStub) {
    /** One joined channel of one socket: its presence key, its broadcast config and what it tracked. */
    class Member(val socket: WebSocket, val topic: String, val joinRef: String?, val key: String, val self: Boolean, val ack: Boolean) {
        var meta: JSONObject? = null
    }

    private val members = mutableListOf<Member>()
    private var refs = 0L

    private fun frame(topic: String, event: String, payload: JSONObject, ref: String?, joinRef: String? = null) =
        JSONObject().put("topic", topic).put("event", event).put("payload", payload)
            .put("ref", ref ?: JSONObject.NULL).put("join_ref", joinRef ?: JSONObject.NULL).toString()

    private fun entry(meta: JSONObject) = JSONObject().put("metas", JSONArray().put(meta))

    private fun state(topic: String) = JSONObject().apply {
        members.filter { it.topic == topic && it.meta != null }.groupBy { it.key }.forEach { (key, list) ->
            put(key, JSONObject().put("metas", JSONArray(list.map { it.meta })))
        }
    }

    private fun diff(from: Member, joins: JSONObject?, leaves: JSONObject?) {
        val payload = JSONObject().put("joins", joins ?: JSONObject()).put("leaves", leaves ?: JSONObject())
        members.filter { it.topic == from.topic && it !== from }.forEach { it.socket.send(frame(it.topic, "presence_diff", payload, null, it.joinRef)) }
    }

    private fun leave(member: Member) {
        members.remove(member)
        member.meta?.let { diff(member, null, JSONObject().put(member.key, entry(it))) }
    }

    fun listener() = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(backend) { receive(webSocket, JSONObject(text)) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { gone(webSocket); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
    }

    private fun gone(socket: WebSocket) = synchronized(backend) { members.filter { it.socket === socket }.forEach(::leave) }

    private fun receive(socket: WebSocket, msg: JSONObject) {
        val topic = msg.optString("topic")
        val event = msg.optString("event")
        val ref = msg.str("ref")
        val joinRef = msg.str("join_ref")
        val payload = msg.optJSONObject("payload") ?: JSONObject()
        val reply = { status: String, response: JSONObject -> socket.send(frame(topic, "phx_reply", JSONObject().put("status", status).put("response", response), ref, joinRef)); Unit }
        val member = members.lastOrNull { it.socket === socket && it.topic == topic }
        when (event) {
            "heartbeat" -> reply("ok", JSONObject())
            "phx_join" -> {
                val token = payload.str("access_token")
                // Only checks that the token is the anon key or belongs to a known user; Supabase
                // Realtime also verifies the JWT's signature and expiry.
                if (token != null && token != backend.store.settings.optString("anon_key") && backend.userOf(token) == null) {
                    return reply("error", JSONObject().put("reason", "Invalid JWT"))
                }
                member?.let(::leave)
                val config = payload.optJSONObject("config") ?: JSONObject()
                val broadcast = config.optJSONObject("broadcast") ?: JSONObject()
                val key = config.optJSONObject("presence")?.str("key")?.takeIf { it.isNotBlank() } ?: uuid()
                val joined = Member(socket, topic, msg.str("join_ref") ?: ref, key, broadcast.optBoolean("self", false), broadcast.optBoolean("ack", false))
                members += joined
                // The reply always carries an empty postgres_changes list, whatever the config
                // asks for, and no database changes are ever pushed; Supabase Realtime answers
                // with one entry per requested subscription.
                reply("ok", JSONObject().put("postgres_changes", JSONArray()))
                socket.send(frame(topic, "presence_state", state(topic), null, joined.joinRef))
            }
            "access_token" -> {
                if (backend.userOf(payload.str("access_token")) == null) reply("error", JSONObject().put("reason", "Invalid JWT"))
            }
            "presence" -> {
                member ?: return reply("error", JSONObject().put("reason", "unmatched topic"))
                when (payload.optString("event")) {
                    "track" -> {
                        val old = member.meta
                        val meta = (payload.optJSONObject("payload") ?: JSONObject()).copy().put("phx_ref", "stub-${++refs}")
                        old?.let { meta.put("phx_ref_prev", it.getString("phx_ref")) }
                        member.meta = meta
                        diff(member, JSONObject().put(member.key, entry(meta)), old?.let { JSONObject().put(member.key, entry(it)) })
                        // The tracker gets a full presence_state here, while only the other
                        // members get the presence_diff; Phoenix presence sends the diff to every
                        // subscriber, the tracker included.
                        socket.send(frame(topic, "presence_state", state(topic), null, member.joinRef))
                    }
                    "untrack" -> member.meta?.let { old -> member.meta = null; diff(member, null, JSONObject().put(member.key, entry(old))) }
                }
                reply("ok", JSONObject())
            }
            "broadcast" -> {
                member ?: return reply("error", JSONObject().put("reason", "unmatched topic"))
                members.filter { it.topic == topic && (it !== member || member.self) }
                    .forEach { it.socket.send(frame(topic, "broadcast", payload, null, it.joinRef)) }
                if (member.ack) reply("ok", JSONObject())
            }
            "phx_leave" -> {
                member?.let(::leave)
                reply("ok", JSONObject())
            }
        }
    }
}
