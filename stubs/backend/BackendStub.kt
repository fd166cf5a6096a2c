// Local stand-in for the app's Supabase-style backend: HTTPS server, auth, REST/RPC routing, telemetry and poker leave.
package stubs.backend

import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object BackendStub {
    private val dir = File(System.getProperty("orbita.stub.dir") ?: "stubs/backend")
    private var server: MockWebServer? = null
    private var sharedPort: Int? = null
    @Volatile lateinit var store: Store
    val realtime = Realtime(this)
    /** access token → (user id, expiry epoch seconds); refresh token → user id; e-mail → failed sign-in times. */
    private val accessTokens = HashMap<String, Pair<String, Long>>()
    private val refreshTokens = HashMap<String, String>()
    private val usedRefreshTokens = HashSet<String>()
    private val failures = HashMap<String, MutableList<Long>>()

    @Synchronized
    fun start(port: Int = 54321) {
        if (server != null) return
        reset(null)
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "localhost.p12").inputStream().use { load(it, "orbita".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "orbita".toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        java.util.logging.Logger.getLogger(MockWebServer::class.java.name).level = java.util.logging.Level.WARNING
        val s = MockWebServer()
        s.useHttps(tls.socketFactory, false)
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        try {
            s.start(InetAddress.getByName("127.0.0.1"), port)
        } catch (e: BindException) {
            // Another class loader's copy already serves this port: reset() then goes to it over HTTP.
            sharedPort = port
        }
        server = s
    }

    @Synchronized
    fun reset(overrides: JSONObject?) {
        sharedPort?.let { port ->
            val http = java.net.URL("https://localhost:$port/__reset").openConnection() as java.net.HttpURLConnection
            http.requestMethod = "POST"; http.doOutput = true
            http.outputStream.use { it.write((overrides ?: JSONObject()).toString().toByteArray()) }
            check(http.responseCode == 200) { "reset falhou: ${http.responseCode}" }
            return
        }
        store = Store(JSONObject(File(dir, "seed.json").readText()))
        overrides?.optJSONObject("settings")?.let { o -> o.keyList().forEach { store.settings.put(it, o.get(it)) } }
        accessTokens.clear(); refreshTokens.clear(); usedRefreshTokens.clear(); failures.clear()
    }

    private fun json(status: Int, body: Any?, headers: Map<String, String> = emptyMap()) = MockResponse().setResponseCode(status).apply {
        headers.forEach { (k, v) -> setHeader(k, v) }
        if (body != null) setHeader("Content-Type", "application/json").setBody(if (body is String) JSONObject.quote(body) else body.toString())
    }

    private fun handle(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        val path = url.encodedPath
        val query = (0 until url.querySize).map { url.queryParameterName(it) to (url.queryParameterValue(it) ?: "") }
        val raw = req.body.readByteArray()
        val body = (if (req.getHeader("Content-Encoding") == "gzip") GZIPInputStream(raw.inputStream()).readBytes() else raw).toString(Charsets.UTF_8)
        return try {
            synchronized(this) {
                // /__reset, /__store and /__confirm exist only in this stub and are answered
                // before any apikey or token check; Supabase has no such routes and requires the
                // apikey on its REST endpoints.
                if (path == "/__reset") { reset(body.takeIf { it.isNotBlank() }?.let { JSONObject(it) }); return json(200, JSONObject().put("ok", true)) }
                if (path.startsWith("/__store/")) return json(200, JSONArray(store.rows(path.removePrefix("/__store/")).toList()))
                if (path == "/__confirm") {
                    val email = JSONObject(body).optString("email").trim().lowercase()
                    store.users.filter { it.optString("email").lowercase() == email }.forEach { it.put("confirmed", true) }
                    return json(200, JSONObject().put("ok", true))
                }
                val token = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
                if (path == "/api/communications/ingest") return telemetry(userOf(token) ?: fail(401, "401", "sessão inválida"), body)
                if (path.startsWith("/poker")) return poker(req.method!!, path, query, userOf(token), body)
                val key = req.getHeader("apikey") ?: url.queryParameter("apikey")
                if (key != store.settings.optString("anon_key")) return json(401, JSONObject().put("message", "Invalid API key"))
                if (path == "/realtime/v1/websocket") return MockResponse().withWebSocketUpgrade(realtime.listener())
                val uid = if (token == null || token == key) null else userOf(token) ?: fail(401, "PGRST301", "JWT expired")
                when {
                    path == "/functions/v1/ice-servers" -> json(200, JSONObject().put("iceServers", store.settings.opt("ice_servers") ?: JSONArray()))
                    path.startsWith("/auth/v1/") -> auth(path.removePrefix("/auth/v1/"), query, body, uid)
                    path.startsWith("/rest/v1/rpc/") -> {
                        val args = if (body.isBlank()) JSONObject() else JSONObject(body)
                        Rpcs(store, uid).call(path.removePrefix("/rest/v1/rpc/"), args).let { json(if (it == null) 204 else 200, it) }
                    }
                    path.startsWith("/rest/v1/") -> {
                        val single = req.getHeader("Accept")?.contains("vnd.pgrst.object") == true
                        val (status, out) = store.rest(req.method!!, path.removePrefix("/rest/v1/"), query, body, req.getHeader("Prefer").orEmpty(), single, uid)
                        json(status, out)
                    }
                    else -> fail(404, "404", "rota desconhecida: $path")
                }
            }
        } catch (e: HttpError) {
            json(e.status, e.body, e.headers)
        } catch (e: Exception) {
            // Any other exception, such as a malformed JSON body or a failure inside a handler,
            // becomes a 400 with code PGRST102 here, whereas PostgREST answers failures on its own
            // side with a 5xx status.
            json(400, JSONObject().put("code", "PGRST102").put("message", e.message ?: e.toString()))
        }
    }

    /** The caller's user id for a live access token, or null. */
    fun userOf(token: String?): String? = synchronized(this) {
        accessTokens[token]?.takeIf { it.second > System.currentTimeMillis() / 1000 }?.first
    }

    private fun authError(status: Int, code: String, message: String, headers: Map<String, String> = emptyMap()): Nothing =
        throw HttpError(status, JSONObject().put("code", status).put("error_code", code).put("msg", message)
            .put("error", code).put("error_description", message), headers)

    private fun publicUser(user: JSONObject) = JSONObject().put("id", user.getString("id")).put("aud", "authenticated").put("role", "authenticated")
        .put("email", user.getString("email"))
        .put("user_metadata", user.optJSONObject("user_metadata") ?: JSONObject()).put("created_at", user.optString("created_at", now()))

    private fun session(user: JSONObject): JSONObject {
        val ttl = store.settings.optLong("access_token_ttl_seconds", 3600)
        val exp = System.currentTimeMillis() / 1000 + ttl
        val enc = Base64.getUrlEncoder().withoutPadding()
        val claims = JSONObject().put("sub", user.getString("id")).put("email", user.getString("email")).put("exp", exp).put("role", "authenticated").put("session_id", uuid())
        // The third part is a random UUID, not a signature over header and claims: a token is
        // accepted here only because the stub remembers it in accessTokens, whereas Supabase
        // verifies the JWT's signature.
        val access = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".toByteArray()) + "." + enc.encodeToString(claims.toString().toByteArray()) + "." + enc.encodeToString(uuid().toByteArray())
        val refresh = uuid().replace("-", "").take(22)
        accessTokens[access] = user.getString("id") to exp
        refreshTokens[refresh] = user.getString("id")
        return JSONObject().put("access_token", access).put("token_type", "bearer").put("expires_in", ttl).put("expires_at", exp)
            .put("refresh_token", refresh).put("user", publicUser(user))
    }

    private fun auth(route: String, query: List<Pair<String, String>>, body: String, uid: String?): MockResponse {
        val input = if (body.isBlank()) JSONObject() else JSONObject(body)
        val grant = query.firstOrNull { it.first == "grant_type" }?.second
        return when {
            route == "token" && grant == "password" -> {
                val email = input.optString("email").trim().lowercase()
                val window = store.settings.optLong("sign_in_window_seconds", 60) * 1000
                val recent = failures.getOrPut(email) { mutableListOf() }.apply { removeAll { it < System.currentTimeMillis() - window } }
                if (recent.size >= store.settings.optInt("max_failed_sign_ins", 5)) {
                    val wait = ((recent.first() + window - System.currentTimeMillis()) / 1000 + 1).toString()
                    authError(429, "over_request_rate_limit", "Request rate limit reached", mapOf("Retry-After" to wait))
                }
                val user = store.users.firstOrNull { it.optString("email").lowercase() == email && it.optString("password") == input.optString("password") }
                if (user == null) { recent += System.currentTimeMillis(); authError(400, "invalid_credentials", "Invalid login credentials") }
                if (!user.optBoolean("confirmed")) authError(400, "email_not_confirmed", "Email not confirmed")
                failures.remove(email)
                json(200, session(user))
            }
            route == "token" && grant == "refresh_token" -> {
                val old = input.optString("refresh_token")
                // A refresh token works once here and any later use fails at once; Supabase's auth
                // server by default still accepts a reused refresh token within a short reuse
                // interval.
                if (old in usedRefreshTokens) authError(400, "refresh_token_already_used", "Invalid Refresh Token: Already Used")
                val userId = refreshTokens.remove(old) ?: authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                usedRefreshTokens += old
                json(200, session(store.users.first { it.getString("id") == userId }))
            }
            route == "signup" -> {
                val email = input.optString("email").trim().lowercase()
                val meta = input.optJSONObject("data") ?: JSONObject()
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) authError(400, "validation_failed", "Unable to validate email address: invalid format")
                if (input.optString("password").length < 6) authError(422, "weak_password", "Password should be at least 6 characters.")
                val registered = store.users.firstOrNull { it.optString("email").lowercase() == email }
                if (registered?.optBoolean("confirmed") == true) authError(422, "user_already_exists", "User already registered")
                // A registered e-mail not yet confirmed gets the confirmation again, answered as a new sign-up.
                val user = registered ?: run {
                    if (Rpcs(store, null).validInvite(meta.optString("invite_code")) == null) authError(400, "validation_failed", "Convite inválido ou sem usos disponíveis.")
                    JSONObject().put("id", uuid()).put("email", email).put("password", input.optString("password"))
                        .put("user_metadata", meta).put("created_at", now()).put("confirmed", store.settings.optBoolean("autoconfirm", true))
                        .also { store.users += it; Rpcs(store, it.getString("id")).onSignUp(email, meta) }
                }
                if (user.optBoolean("confirmed")) json(200, session(user)) else {
                    store.rows("confirmation_emails").add(JSONObject().put("email", email).put("sent_at", now()))
                    json(200, publicUser(user).put("confirmation_sent_at", now()))
                }
            }
            route == "recover" -> {
                store.rows("password_recoveries").add(JSONObject().put("email", input.optString("email").trim()).put("redirect_to", input.opt("redirect_to") ?: JSONObject.NULL).put("created_at", now()))
                json(200, JSONObject())
            }
            route == "user" -> json(200, publicUser(store.users.firstOrNull { it.getString("id") == uid } ?: authError(401, "bad_jwt", "invalid JWT")))
            route == "logout" -> {
                if (uid != null) { refreshTokens.values.removeAll { it == uid }; accessTokens.values.removeAll { it.first == uid } }
                json(204, null)
            }
            else -> fail(404, "404", "rota de autenticação desconhecida: $route")
        }
    }

    /** Call-quality batches from CommunicationsMonitor, kept whole; the answer carries the collection config. */
    private fun telemetry(uid: String, body: String): MockResponse {
        val batch = JSONObject(body)
        if (batch.optInt("schema") != 1 || batch.optString("batch_id").isBlank()) fail(400, "400", "lote inválido")
        val rows = store.rows("communication_batches")
        if (rows.none { it.optString("batch_id") == batch.getString("batch_id") }) rows += batch.put("user_id", uid).put("received_at", now())
        return json(200, JSONObject().put("accepted", true).put("config", store.settings.optJSONObject("telemetry_config") ?: JSONObject())
            .put("detailed_until", JSONObject.NULL))
    }

    /** The poker table: GET serves its page; any other method is the leave request, recorded and answered. */
    private fun poker(method: String, path: String, query: List<Pair<String, String>>, uid: String?, body: String): MockResponse {
        if (method == "GET") return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
            .setBody("<!doctype html><html><body style=\"background:#090d17;color:#fff\"><h1>Poker Orbital</h1><p>Mesa ${query.firstOrNull { it.first == "channel" }?.second.orEmpty()}</p></body></html>")
        if (uid == null) fail(401, "401", "sessão inválida")
        val input = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        query.forEach { (k, v) -> if (!input.has(k)) input.put(k, v) }
        store.rows("poker_leaves").add(input.put("user_id", uid).put("method", method).put("path", path).put("created_at", now()))
        return json(200, JSONObject().put("ok", true))
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toInt() ?: 54321)
        println("Backend local em https://127.0.0.1:${args.firstOrNull() ?: 54321}")
        Thread.currentThread().join()
    }
}

fun main(args: Array<String>) = BackendStub.main(args)
