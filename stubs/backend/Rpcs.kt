// Local stand-in for the app's Supabase-style backend: the RPCs (/rest/v1/rpc/<fn>), computed from the store.
package stubs.backend

import org.json.JSONArray
import org.json.JSONObject

class Rpcs(private val store: Store, private val uid: String?) {
    private val me get() = uid ?: fail(401, "PGRST301", "JWT expired")
    private fun bad(message: String, status: Int = 400): Nothing = fail(status, "P0001", message)
    private fun rows(table: String) = store.rows(table)
    private fun JSONObject.pick(vararg cols: String) = JSONObject().also { out -> cols.forEach { out.put(it, opt(it) ?: JSONObject.NULL) } }
    private fun strings(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.get(it).toString() }

    fun validInvite(code: String) = rows("community_invites").firstOrNull {
        it.optString("code") == code.trim().uppercase() &&
            (it.str("max_uses") == null || it.optInt("uses") < it.optInt("max_uses")) &&
            (it.str("expires_at")?.let { at -> Store.compare(at, now()) > 0 } ?: true)
    }

    /** The profile, invite use and membership a sign-up brings (the invite was checked before the user was made). */
    fun onSignUp(email: String, meta: JSONObject) {
        store.insertRow("profiles", JSONObject().put("id", me).put("display_name", meta.optString("display_name").ifBlank { email.substringBefore('@') })
            .put("username", JSONObject.NULL).put("status", "online").put("font_messages_enabled", false))
        validInvite(meta.optString("invite_code"))?.let { invite ->
            invite.put("uses", invite.optInt("uses") + 1)
            invite.str("server_id")?.let { join(it) }
        }
    }

    private fun join(serverId: String) {
        if (rows("server_members").none { it.str("server_id") == serverId && it.str("user_id") == me })
            store.insertRow("server_members", JSONObject().put("server_id", serverId).put("user_id", me).put("role", "member").put("joined_at", now()))
    }

    private fun isMember(serverId: String?) = rows("server_members").any { it.str("server_id") == serverId && it.str("user_id") == me }

    private fun requiredDocs(serverId: String?, action: String) = rows("legal_documents").filter { doc ->
        doc.optBoolean("active", true) && (doc.str("server_id") == null || doc.str("server_id") == serverId) &&
            action in strings(doc.optJSONArray("actions")) &&
            rows("legal_acceptances").none { it.str("user_id") == me && it.str("document_id") == doc.str("id") }
    }.sortedBy { it.optString("key") }

    private fun serverInvite(code: String) = rows("server_invites").firstOrNull { it.optString("code") == code.trim().lowercase() }
        ?: bad("Convite inválido ou expirado.")

    private fun profile() = store.find("profiles", "id", me) ?: bad("Perfil não encontrado.")

    private fun call(id: String) = store.find("direct_calls", "id", id) ?: bad("Esta chamada não está mais disponível.")

    private fun activity(id: String) = store.find("voice_activity_sessions", "id", id)?.takeIf { it.optString("status") == "active" }
        ?: bad("Atividade encerrada.")

    private fun activityRow(row: JSONObject) = row.pick("id", "server_id", "channel_id", "activity_key", "host_user_id", "status", "state", "updated_at", "expires_at")

    private fun winnerOf(board: List<String>): String? {
        val lines = listOf(listOf(0, 1, 2), listOf(3, 4, 5), listOf(6, 7, 8), listOf(0, 3, 6), listOf(1, 4, 7), listOf(2, 5, 8), listOf(0, 4, 8), listOf(2, 4, 6))
        lines.firstOrNull { (a, b, c) -> board[a].isNotEmpty() && board[a] == board[b] && board[b] == board[c] }?.let { return board[it[0]] }
        return if (board.all { it.isNotEmpty() }) "draw" else null
    }

    private fun catalog(items: String, owned: String, col: String, equipped: String?, vararg cols: String) =
        JSONArray(Store.order(rows(items), "position.asc").map { item ->
            item.pick(*cols).put("owned", rows(owned).any { it.str("user_id") == me && it.str(col) == item.str("slug") })
                .put("equipped", equipped != null && equipped == item.str("slug"))
        })

    fun call(fn: String, a: JSONObject): Any? = when (fn) {
        "validate_community_invite" -> JSONArray().put(JSONObject().put("valid", validInvite(a.optString("input_code")) != null))
        "list_my_servers" -> JSONArray(Store.order(rows("server_members").filter { it.str("user_id") == me }, "joined_at.asc")
            .mapNotNull { m -> store.find("servers", "id", m.str("server_id"))?.copy() })
        "required_legal_documents" -> JSONArray(requiredDocs(a.str("target_server_id"), a.optString("action_key", "community_access"))
            .map { it.pick("id", "key", "version", "title", "summary", "content") })
        "accept_legal_documents" -> {
            val ids = strings(a.optJSONArray("document_ids"))
            if (ids.any { store.find("legal_documents", "id", it) == null }) bad("Documento legal inválido.")
            ids.filter { id -> rows("legal_acceptances").none { it.str("user_id") == me && it.str("document_id") == id } }.forEach {
                store.insertRow("legal_acceptances", JSONObject().put("user_id", me).put("document_id", it).put("server_id", a.opt("target_server_id") ?: JSONObject.NULL)
                    .put("action_key", a.optString("action_key", "community_access")).put("accepted_at", now()))
            }
            null
        }
        "send_message" -> {
            val channel = store.find("channels", "id", a.str("target_channel_id")) ?: bad("Canal não encontrado.")
            if (!isMember(channel.str("server_id"))) bad("Você não participa desta comunidade.", 403)
            val content = a.optString("message_content")
            if (content.isBlank()) bad("Mensagem vazia.")
            val message = store.insertRow("messages", JSONObject().put("channel_id", channel.get("id")).put("author_id", me).put("content", content).put("edited_at", JSONObject.NULL))
            (a.optJSONArray("mentions") ?: JSONArray()).objects().forEach { m ->
                store.insertRow("message_mentions", JSONObject().put("message_id", message.get("id")).put("user_id", m.opt("user_id"))
                    .put("start_offset", m.optInt("start_offset")).put("end_offset", m.optInt("end_offset")))
                if (m.str("user_id") != me && rows("notifications").none { it.str("message_id") == message.str("id") && it.str("user_id") == m.str("user_id") })
                    store.insertRow("notifications", JSONObject().put("user_id", m.get("user_id")).put("server_id", channel.get("server_id")).put("channel_id", channel.get("id"))
                        .put("message_id", message.get("id")).put("actor_id", me).put("type", "mention").put("read_at", JSONObject.NULL))
            }
            message.pick("id", "channel_id", "author_id", "content", "created_at", "edited_at")
        }
        "mark_notification_read" -> {
            rows("notifications").filter { it.str("id") == a.str("target_notification_id") && it.str("user_id") == me && it.str("read_at") == null }
                .forEach { it.put("read_at", now()) }
            null
        }
        "friend_action" -> {
            val other = a.str("target_user_id") ?: bad("Membro inválido.")
            if (other == me || store.find("profiles", "id", other) == null) bad("Membro inválido.")
            val between = rows("friendships").firstOrNull { (it.str("requester_id") == me && it.str("addressee_id") == other) || (it.str("requester_id") == other && it.str("addressee_id") == me) }
            when (a.optString("friend_action")) {
                "add" -> when {
                    between == null -> store.insertRow("friendships", JSONObject().put("requester_id", me).put("addressee_id", other).put("status", "pending"))
                    between.str("requester_id") == other && between.optString("status") == "pending" -> between.put("status", "accepted").put("updated_at", now())
                    between.optString("status") == "rejected" -> between.put("requester_id", me).put("addressee_id", other).put("status", "pending").put("updated_at", now())
                }
                "reject" -> if (between?.str("requester_id") == other && between.optString("status") == "pending") between.put("status", "rejected").put("updated_at", now())
                "remove" -> between?.let { rows("friendships").remove(it) }
                else -> bad("Ação inválida.")
            }
            null
        }
        "mark_direct_messages_read" -> {
            rows("direct_messages").filter { it.str("sender_id") == a.str("other_user_id") && it.str("recipient_id") == me && it.str("read_at") == null }
                .forEach { it.put("read_at", now()) }
            null
        }
        "start_direct_call" -> {
            val other = a.str("target_user_id")?.takeIf { it != me && store.find("profiles", "id", it) != null } ?: bad("Membro inválido.")
            val kind = a.optString("call_kind", "voice").takeIf { it == "voice" || it == "video" } ?: bad("Tipo de chamada inválido.")
            rows("direct_calls").filter { (it.str("caller_id") == me || it.str("callee_id") == me) && it.optString("status") in setOf("ringing", "accepted") }
                .forEach { it.put("status", "ended").put("updated_at", now()) }
            store.insertRow("direct_calls", JSONObject().put("caller_id", me).put("callee_id", other).put("kind", kind).put("status", "ringing"))
                .pick("id", "caller_id", "callee_id", "kind", "status", "created_at", "updated_at")
        }
        "direct_call_action" -> {
            val c = call(a.optString("target_call_id"))
            val ringing = c.optString("status") == "ringing"
            val next = when (a.optString("call_action")) {
                "accept" -> "accepted".takeIf { ringing && c.str("callee_id") == me }
                "decline" -> "declined".takeIf { ringing && c.str("callee_id") == me }
                "cancel" -> "cancelled".takeIf { ringing && c.str("caller_id") == me }
                "end" -> "ended".takeIf { c.optString("status") in setOf("ringing", "accepted") && me in setOf(c.str("caller_id"), c.str("callee_id")) }
                else -> null
            } ?: bad("Esta chamada não está mais disponível.")
            c.put("status", next).put("updated_at", now()).pick("id", "caller_id", "callee_id", "kind", "status", "created_at", "updated_at")
        }
        "list_my_fonts" -> catalog("fonts", "font_ownership", "font_slug", profile().str("display_font_slug"), "slug", "display_name", "description")
        "list_my_cosmetics" -> catalog("cosmetics", "cosmetic_ownership", "cosmetic_slug", profile().str("profile_cosmetic_slug"), "slug", "display_name", "description", "accent_color")
        "set_my_font" -> {
            val slug = a.str("font_slug")
            if (slug != null && rows("font_ownership").none { it.str("user_id") == me && it.str("font_slug") == slug }) bad("Você não possui esta fonte.")
            profile().put("display_font_slug", slug ?: JSONObject.NULL).put("font_messages_enabled", slug != null)
            null
        }
        "set_my_cosmetic" -> {
            val slug = a.str("cosmetic_slug")
            if (rows("cosmetic_ownership").none { it.str("user_id") == me && it.str("cosmetic_slug") == slug }) bad("Você não possui este visual.")
            profile().put("profile_cosmetic_slug", slug).put("profile_cosmetic_accent", store.find("cosmetics", "slug", slug)?.opt("accent_color") ?: JSONObject.NULL)
            null
        }
        "launch_voice_activity" -> {
            val channel = store.find("channels", "id", a.str("target_channel_id"))?.takeIf { it.optString("type") == "voice" } ?: bad("Atividades só abrem em canais de voz.")
            if (!isMember(channel.str("server_id"))) bad("Você não participa desta comunidade.", 403)
            rows("voice_activity_sessions").filter { it.str("channel_id") == channel.str("id") && it.optString("status") == "active" }
                .forEach { it.put("status", "ended").put("updated_at", now()) }
            val state = JSONObject().put("board", JSONArray(List(9) { "" })).put("turn", "X").put("winner", JSONObject.NULL)
                .put("player_x", me).put("player_o", JSONObject.NULL).put("round", 1)
            val session = store.insertRow("voice_activity_sessions", JSONObject().put("server_id", channel.get("server_id")).put("channel_id", channel.get("id"))
                .put("activity_key", a.optString("activity_key", "tic_tac_toe")).put("host_user_id", me).put("status", "active").put("state", state)
                .put("updated_at", now()).put("expires_at", now(7200)))
            store.insertRow("voice_activity_participants", JSONObject().put("session_id", session.get("id")).put("user_id", me).put("role", "player_x").put("joined_at", now()))
            activityRow(session)
        }
        "join_voice_activity" -> {
            val session = activity(a.optString("target_session_id"))
            val state = session.getJSONObject("state")
            if (rows("voice_activity_participants").none { it.str("session_id") == session.str("id") && it.str("user_id") == me }) {
                val role = when {
                    state.str("player_x") == null -> "player_x"
                    state.str("player_o") == null -> "player_o"
                    else -> "spectator"
                }
                if (role != "spectator") state.put(role, me)
                store.insertRow("voice_activity_participants", JSONObject().put("session_id", session.get("id")).put("user_id", me).put("role", role).put("joined_at", now()))
                session.put("updated_at", now())
            }
            activityRow(session)
        }
        "move_voice_activity" -> {
            val session = activity(a.optString("target_session_id"))
            val state = session.getJSONObject("state")
            val board = strings(state.optJSONArray("board")).toMutableList()
            val turn = state.optString("turn", "X")
            val cell = a.optInt("cell_index", -1)
            if (state.str(if (turn == "X") "player_x" else "player_o") != me || cell !in 0..8 || board[cell].isNotEmpty() || state.str("winner") != null) bad("Jogada inválida.")
            board[cell] = turn
            state.put("board", JSONArray(board)).put("winner", winnerOf(board) ?: JSONObject.NULL).put("turn", if (turn == "X") "O" else "X")
            session.put("updated_at", now())
            activityRow(session)
        }
        "restart_voice_activity" -> {
            val session = activity(a.optString("target_session_id"))
            if (session.str("host_user_id") != me) bad("Só quem abriu a atividade pode reiniciar.", 403)
            val state = session.getJSONObject("state")
            state.put("board", JSONArray(List(9) { "" })).put("turn", "X").put("winner", JSONObject.NULL).put("round", state.optInt("round", 1) + 1)
            session.put("updated_at", now())
            activityRow(session)
        }
        "end_voice_activity" -> {
            val session = activity(a.optString("target_session_id"))
            if (session.str("host_user_id") != me) bad("Só quem abriu a atividade pode encerrar.", 403)
            session.put("status", "ended").put("updated_at", now())
            null
        }
        "leave_voice_activity" -> {
            val session = store.find("voice_activity_sessions", "id", a.str("target_session_id")) ?: bad("Atividade encerrada.")
            val state = session.getJSONObject("state")
            rows("voice_activity_participants").removeAll { it.str("session_id") == session.str("id") && it.str("user_id") == me }
            listOf("player_x", "player_o").forEach { if (state.str(it) == me) state.put(it, JSONObject.NULL) }
            if (rows("voice_activity_participants").none { it.str("session_id") == session.str("id") }) session.put("status", "ended")
            session.put("updated_at", now())
            null
        }
        "community_invite_preview" -> {
            me
            val server = store.find("servers", "id", serverInvite(a.optString("input_code")).str("server_id")) ?: bad("Convite inválido ou expirado.")
            JSONObject().put("server_id", server.get("id")).put("server_name", server.get("name")).put("server_description", server.opt("description") ?: JSONObject.NULL)
                .put("icon_url", server.opt("icon_url") ?: JSONObject.NULL).put("member_count", rows("server_members").count { it.str("server_id") == server.str("id") })
        }
        "claim_community_server_invite" -> {
            val invite = serverInvite(a.optString("input_code"))
            if (requiredDocs(invite.str("server_id"), "community_invite_accept").isNotEmpty()) bad("Aceite os termos da comunidade para entrar.")
            if (!isMember(invite.str("server_id"))) { join(invite.getString("server_id")); invite.put("uses", invite.optInt("uses") + 1) }
            JSONObject().put("server_id", invite.get("server_id"))
        }
        "get_or_create_community_server_invite" -> {
            val serverId = a.str("target_server_id")
            if (!isMember(serverId)) bad("Você não participa desta comunidade.", 403)
            (rows("server_invites").firstOrNull { it.str("server_id") == serverId && it.str("created_by") == me }
                ?: store.insertRow("server_invites", JSONObject().put("code", uuid().replace("-", "").take(12)).put("server_id", serverId).put("created_by", me).put("uses", 0)))
                .getString("code")
        }
        else -> fail(404, "PGRST202", "Could not find the function public.$fn in the schema cache")
    }
}
