/*
 * Samples call-quality telemetry for one room and sends it in batches to an ingest endpoint. start
 * launches a loop that pulls a JSON snapshot on each tick, turns changes in its background, online
 * and transport fields into events, stamps the snapshot with sequence and collector counters, and
 * queues it. trim caps both queues by age, count and size, and flush packs the oldest entries into
 * a gzip-compressed POST. Server replies can retune the intervals, disable collection or open a
 * short detailed window. parse turns a WebRTC stats report into per-stream records, keeping each
 * stream's previous counters so rates can be derived between calls.
 */
package works.orbita.comunidade

import android.os.Build
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.RTCStatsReport

/**
 * snapshot may return null to skip a tick, and accessToken returns null to hold the pending batch
 * unsent. Trailing slashes on telemetryUrl are stripped before the ingest path is appended.
 */
class CommunicationsMonitor(
    private val scope: CoroutineScope,
    private val roomId: String,
    private val direct: Boolean,
    private val accessToken: () -> String?,
    private val snapshot: suspend () -> JSONObject?,
    private val telemetryUrl: String,
) {
    /**
     * A new value for each monitor, sent in every batch, while instanceId in the companion is
     * shared by all monitors in the process.
     */
    val sessionId: String = UUID.randomUUID().toString()
    private val started = Instant.now().toString()
    /**
     * Base for every monitorial offset: monotonic_ms in samples and events is elapsed realtime
     * minus this value.
     */
    private val origin = SystemClock.elapsedRealtime()
    /**
     * Oldest first: trim drops from the front and flush takes from the front.
     */
    private var samples = mutableListOf<JSONObject>()
    private var events = mutableListOf<JSONObject>()
    private var seq = 0
    /**
     * Defaults until a server reply overrides them, clamped there to 2–10 s for sampling and 10–60
     * s for flushing.
     */
    private var sampleMs = 2_000L
    private var flushMs = 10_000L
    /**
     * Both are elapsedRealtime values; nextSend of zero means no backoff is active.
     */
    private var lastSend = 0L
    private var nextSend = 0L
    /**
     * Set while a request is in flight so flush starts at most one send at a time.
     */
    private var sending = false
    /**
     * Wall-clock epoch ms; while now is before it the loop ticks every second instead of every
     * sampleMs.
     */
    private var detailedUntil = 0L
    /**
     * Counts samples, events and batches discarded by trim or by a rejecting response, reported in
     * each sample's collector block.
     */
    private var dropped = 0
    private var failures = 0
    private var enabled = true
    private var sentBytes = 0L
    /**
     * Batch built but not yet acknowledged; flush resends it unchanged, same batch_id, before
     * taking anything new from the queues.
     */
    private var pending: JSONObject? = null
    /**
     * Caps the drain sends after stop at eight.
     */
    private var finalAttempts = 0
    private val http = OkHttpClient.Builder().callTimeout(8, TimeUnit.SECONDS).build()
    private var job: Job? = null
    private var stopped = false
    /**
     * Keyed by connection, stats id and ssrc; holds the last report's timestamp in ms and its
     * members, the baseline for deltas.
     */
    private val previous = mutableMapOf<String, Pair<Double, Map<String, Any?>>>()
    private val trackIds = mutableMapOf<String, String>()
    /**
     * Per key, the last seen roundTripTimeMeasurements count and the timestamp at which that count
     * first appeared.
     */
    private val remoteReports = mutableMapOf<String, Pair<Double, Double>>()
    /**
     * Last string value seen per watched snapshot key; optString yields an empty string for a
     * missing key.
     */
    private val observedStates = mutableMapOf<String, String>()

    /**
     * Does nothing if the loop is already running or stop was called.
     */
    fun start() {
        if (job != null || stopped) return
        // Queued before the loop starts so it goes out with the first batch.
        event("join_attempt")
        job = scope.launch {
            while (isActive && !stopped) {
                val tick = SystemClock.elapsedRealtime()
                runCatching {
                    // When the server has disabled collection the snapshot is not taken, but the
                    // loop keeps running so flush can still fetch config.
                    val snap = if (enabled) snapshot() else null
                    snap?.let {
                        // The first value for a key only seeds observedStates; events fire on
                        // later changes, e.g. online going from "true" to "false" yields
                        // network_offline.
                        listOf("background", "online", "transport").forEach { key ->
                            val next = it.optString(key)
                            val previous = observedStates.put(key, next)
                            if (previous != null && previous != next) event(when (key) {
                                "background" -> if (next == "true") "background" else "foreground"
                                "online" -> if (next == "true") "network_online" else "network_offline"
                                else -> "transport_changed"
                            })
                        }
                    }
                    // put mutates the snapshot object itself; queued is the queue size before this
                    // add, and duration_ms covers the snapshot call and state checks.
                    if (!stopped && snap != null) samples.add(
                        snap.put("seq", ++seq).put("captured_at", Instant.now().toString())
                            .put("monotonic_ms", tick - origin).put("collector", JSONObject()
                                .put("source", "collector").put("duration_ms", SystemClock.elapsedRealtime() - tick)
                                .put("dropped", dropped).put("failures", failures).put("sent_bytes", sentBytes)
                                .put("queued", samples.size))
                    )
                    trim()
                    // Disabled mode flushes every 30 s with configOnly, which lets an empty batch
                    // go out just to receive config.
                    if (tick - lastSend >= if (enabled) flushMs else 30_000L) flush(!enabled)
                }.onFailure { failures++ }
                // Any exception in the tick only bumps failures; the loop carries on after the
                // delay.
                delay(if (System.currentTimeMillis() < detailedUntil) 1_000 else sampleMs)
            }
        }
    }

    /**
     * reason is kept only if it is 1–64 letters, digits or underscores, otherwise it is omitted;
     * calls after stop are ignored.
     */
    fun event(code: String, reason: String? = null) {
        if (stopped) return
        events.add(JSONObject().put("id", UUID.randomUUID().toString()).put("code", code)
            .put("captured_at", Instant.now().toString()).put("monotonic_ms", SystemClock.elapsedRealtime() - origin)
            .apply { reason?.takeIf { Regex("[A-Za-z0-9_]{1,64}").matches(it) }?.let { put("reason", it) } })
        trim()
    }

    /**
     * Every removal here counts toward dropped.
     */
    private fun trim() {
        val cutoff = System.currentTimeMillis() - 60_000
        // Entries are in capture order, so the loop stops at the first one that is both recent and
        // within the count cap.
        while (samples.isNotEmpty() && (samples.size > 30 || Instant.parse(samples.first().getString("captured_at")).toEpochMilli() < cutoff)) {
            samples.removeAt(0); dropped++
        }
        while (events.isNotEmpty() && (events.size > 60 || Instant.parse(events.first().getString("captured_at")).toEpochMilli() < cutoff)) {
            events.removeAt(0); dropped++
        }
        // Keeps the queued payload under 384 KiB, dropping samples before events.
        while ((samples.sumOf { it.toString().length } + events.sumOf { it.toString().length }) > 384 * 1024) {
            (if (samples.isNotEmpty()) samples else events).removeAt(0); dropped++
        }
        // The age comes from the first sample, or the first event if the batch has no samples; a
        // batch with neither is kept, while a stale one is dropped whole and counts once.
        pending?.let { batch ->
            val first = (batch.optJSONArray("samples")?.optJSONObject(0))?.optString("captured_at")
                ?: batch.optJSONArray("events")?.optJSONObject(0)?.optString("captured_at")
            if (first?.isNotBlank() == true && Instant.parse(first).toEpochMilli() < cutoff) { pending = null; dropped++ }
        }
    }

    /**
     * catchUpBudget bounds how many further sends one successful send may chain while running.
     */
    private fun flush(configOnly: Boolean = false, catchUpBudget: Int = 6) {
        // Returns during an in-flight request or while backoff is running.
        if (sending || SystemClock.elapsedRealtime() < nextSend) return
        trim()
        val batch = pending ?: run {
            if (samples.isEmpty() && events.isEmpty() && !configOnly) return
            val selected = JSONArray()
            var selectedSize = 0
            // Takes up to five samples while the running character total stays under 150 KiB, e.g.
            // samples of 40K chars each give three (120K; a fourth would reach 160K).
            while (samples.isNotEmpty() && selected.length() < 5 && (selectedSize + samples.first().toString().length) < 150 * 1024) {
                val sample = samples.removeAt(0); selected.put(sample); selectedSize += sample.toString().length
            }
            // Up to 30 events leave the queue with this batch.
            val selectedEvents = JSONArray(events.take(30)); events = events.drop(30).toMutableList()
            // Stored in pending as soon as it is built so a failed send leaves it for retry.
            JSONObject().put("schema", 1).put("batch_id", UUID.randomUUID().toString()).put("session_id", sessionId)
                .put("instance_id", instanceId).put("room_id", roomId).put("room_kind", if (direct) "direct" else "channel")
                .put("platform", "android").put("runtime", "Android-${Build.VERSION.SDK_INT}").put("app_version", "1.5.8-native").put("build", "24")
                .put("started_at", started).put("samples", selected).put("events", selectedEvents).also { pending = it }
        }
        // Without a token nothing is sent and sending stays false, so the batch remains pending
        // for the next flush.
        val token = accessToken() ?: return
        sending = true
        // Marks the attempt, not the success, so the loop's flush interval counts from attempts.
        lastSend = SystemClock.elapsedRealtime()
        scope.launch {
            val plain = batch.toString(); val body = ByteArrayOutputStream().let { buffer ->
                GZIPOutputStream(buffer).use { it.write(plain.toByteArray(Charsets.UTF_8)) }
                buffer.toByteArray()
            }
            // Network I/O runs on the IO dispatcher and any exception is captured in result
            // instead of thrown.
            val result = withContext(Dispatchers.IO) { runCatching {
                http.newCall(Request.Builder().url("${telemetryUrl.trimEnd('/')}/api/communications/ingest")
                    .header("Authorization", "Bearer $token").header("Content-Encoding", "gzip")
                    .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { Pair(it.code, it.body?.string().orEmpty()) }
            } }
            result.onSuccess { (statusCode, bodyText) ->
                if (statusCode in 200..299) {
                    // Identity check leaves pending alone if trim has cleared or replaced it
                    // during the request.
                    if (pending === batch) pending = null
                    // Success clears the backoff; sentBytes grows by the compressed size.
                    failures = 0; nextSend = 0L; sentBytes += body.size
                    // Malformed or missing response JSON is ignored. Config values are clamped,
                    // e.g. sample_ms 500 becomes 2000 and flush_ms 120000 becomes 60000.
                    runCatching { JSONObject(bodyText).also { response ->
                        response.optJSONObject("config")?.let { sampleMs = it.optLong("sample_ms", 2_000L).coerceIn(2_000, 10_000); flushMs = it.optLong("flush_ms", 10_000L).coerceIn(10_000, 60_000); enabled = it.optBoolean("enabled", true) }
                        // The detailed window is capped at two minutes from now whatever the
                        // server sends.
                        response.optString("detailed_until").takeIf { it.isNotBlank() && it != "null" }?.let { detailedUntil = Instant.parse(it).toEpochMilli().coerceAtMost(System.currentTimeMillis() + 120_000) }
                    } }
                } else {
                    // Backoff is 1 s shifted by the failure count, capped: 1 failure waits 2 s, 3
                    // wait 8 s, 5 or more give 32 s, cut to 30 s.
                    failures++; nextSend = SystemClock.elapsedRealtime() + (1_000L shl failures.coerceAtMost(5)).coerceAtMost(30_000L)
                    // These statuses drop the batch instead of retrying it; other non-2xx codes
                    // keep it pending.
                    if (statusCode in listOf(400, 401, 403, 413)) { if (pending === batch) pending = null; dropped++ }
                }
            }
            // A transport exception waits a flat 30 s and keeps the batch pending.
            result.onFailure { failures++; nextSend = SystemClock.elapsedRealtime() + 30_000L }
            // Cleared before the follow-up flushes below, which would otherwise return at once.
            sending = false
            // After stop, remaining queued entries are sent in fresh batches, at most eight extra
            // sends in total.
            if (stopped && pending == null && (samples.isNotEmpty() || events.isNotEmpty())) {
                if (finalAttempts++ < 8) return@launch flush(false, 6)
            }
            // While running, a backlog of five or more samples or any event triggers another send,
            // each with one less budget.
            if (!stopped && pending == null && catchUpBudget > 0 && (samples.size >= 5 || events.isNotEmpty())) {
                flush(false, catchUpBudget - 1)
            }
        }
    }

    /**
     * The final flush is launched on scope rather than inside the loop job, so cancelling the job
     * does not stop it.
     */
    fun stop(code: String = "left") {
        if (stopped) return
        // event runs before stopped is set because event ignores calls after stop.
        event(code); stopped = true; job?.cancel(); job = null; flush(false)
        // Clearing these makes any later parse call start without baselines.
        previous.clear(); trackIds.clear(); remoteReports.clear()
    }

    companion object { private val instanceId = UUID.randomUUID().toString() }

    /**
     * classify gets the track identifier, the inbound flag and the kind, and returns the value
     * used for kind.
     */
    fun parse(report: RTCStatsReport, connection: String, classify: (String, Boolean, String) -> String): List<JSONObject> {
        // Non-numeric, NaN and infinite values become null.
        fun number(value: Any?): Double? = (value as? Number)?.toDouble()?.takeIf { it.isFinite() }
        // Follows the first transport entry to its selected candidate pair and from there to the
        // local and remote candidates; any missing link leaves the rest null.
        val transport = report.statsMap.values.firstOrNull { it.type == "transport" }
        val pair = transport?.members?.get("selectedCandidatePairId")?.let { report.statsMap[it.toString()] }
        val local = pair?.members?.get("localCandidateId")?.let { report.statsMap[it.toString()] }
        val remote = pair?.members?.get("remoteCandidateId")?.let { report.statsMap[it.toString()] }
        // Up to 64 RTP entries are mapped; afterwards, if previous holds over 1024 keys, all three
        // caches are cleared.
        return report.statsMap.values.filter { it.type in listOf("inbound-rtp", "outbound-rtp", "remote-inbound-rtp") }
            .take(64).map { item ->
                val key = "$connection:${item.id}:${item.members["ssrc"]}"; val ts = item.timestampUs / 1_000.0
                val old = previous[key]
                val inbound = item.type == "inbound-rtp"; val feedback = item.type == "remote-inbound-rtp"
                val byteName = if (inbound) "bytesReceived" else "bytesSent"
                // Feedback entries read packetsReceived with the bytesSent byte name, though their
                // bytes and bitrate are later written as null.
                val packetName = if (inbound || feedback) "packetsReceived" else "packetsSent"
                // Previous values are null on first sight of a key, as old is then null.
                val computed = communicationDelta(ts, old?.first, number(item.members[byteName]), number(old?.second?.get(byteName)), number(item.members[packetName]), number(old?.second?.get(packetName)), number(item.members["packetsLost"]), number(old?.second?.get("packetsLost")))
                // The baseline only advances when the timestamp moves forward, so a repeated or
                // older report leaves it unchanged.
                if (old == null || ts > old.first) previous[key] = ts to item.members.toMap()
                val measured = number(item.members["roundTripTimeMeasurements"])
                // The age is the time since the measurement count last changed: a count of 7 first
                // seen at ts 1000 and still 7 at 3000 gives 2000, and a change to 8 at 5000 gives
                // 0.
                val reportAge = if (feedback && measured != null) {
                    val cached = remoteReports[key]
                    val remoteReport = if (cached == null || cached.first != measured) measured to ts else cached
                    remoteReports[key] = remoteReport; (ts - remoteReport.second).coerceAtLeast(0.0)
                } else null
                // Feedback values count only when a new remote report arrived since the previous sample.
                val remoteStale = feedback && (reportAge != 0.0 || old == null || measured == number(old.second["roundTripTimeMeasurements"]))
                // remoteStale can be true only for feedback entries, so loss, jitter and remote
                // RTT from inbound and outbound entries always pass through.
                JSONObject().put("connection_id", connection).put("track_id", trackIds.getOrPut(key) { UUID.randomUUID().toString() })
                    .put("kind", classify(item.members["trackIdentifier"]?.toString() ?: item.members["mediaSourceId"]?.let { report.statsMap[it.toString()] }?.members?.get("trackIdentifier")?.toString().orEmpty(), inbound, item.members["kind"]?.toString().orEmpty()))
                    .put("direction", if (feedback) "feedback" else if (inbound) "receive" else "send").put("transport", "p2p").put("source", "android.webrtc.getStats")
                    .put("bitrate_kbps", if (feedback) JSONObject.NULL else if (computed.bitrateKbps != null) computed.bitrateKbps else JSONObject.NULL)
                    .put("bytes", if (feedback) JSONObject.NULL else number(item.members[byteName]) ?: JSONObject.NULL)
                    .put("packets", number(item.members[packetName]) ?: JSONObject.NULL).put("loss_pct", if (remoteStale) JSONObject.NULL else if (computed.lossPercent != null) computed.lossPercent else JSONObject.NULL).put("loss_corrected", computed.lossCorrected).put("counter_reset", computed.reset)
                    .put("jitter_ms", if (!remoteStale) number(item.members["jitter"])?.times(1_000) ?: JSONObject.NULL else JSONObject.NULL)
                    .put("rtt_ms", number(pair?.members?.get("currentRoundTripTime"))?.times(1_000) ?: JSONObject.NULL)
                    .put("remote_rtt_ms", if (!remoteStale) number(item.members["roundTripTime"])?.times(1_000) ?: JSONObject.NULL else JSONObject.NULL)
                    .put("remote_report_age_ms", reportAge ?: JSONObject.NULL)
                    .put("relay", if (pair == null) JSONObject.NULL else local?.members?.get("candidateType") == "relay" || remote?.members?.get("candidateType") == "relay")
                    .put("protocol", local?.members?.get("protocol")?.toString()?.takeIf { it in listOf("udp", "tcp") } ?: JSONObject.NULL)
                    .put("relay_protocol", local?.members?.get("relayProtocol")?.toString()?.takeIf { it in listOf("udp", "tcp", "tls") } ?: JSONObject.NULL)
                    .put("jitter_buffer_ms", number(item.members["jitterBufferDelay"])?.let { delay -> number(old?.second?.get("jitterBufferDelay"))?.let { oldDelay ->
                        number(item.members["jitterBufferEmittedCount"])?.let { emitted -> number(old?.second?.get("jitterBufferEmittedCount"))?.let { oldEmitted ->
                            val deltaDelay = delay - oldDelay; val deltaEmitted = emitted - oldEmitted
                            // Average buffer delay per emitted sample over the interval, e.g.
                            // delay 2.0→2.5 s and emitted 1000→1500 give 0.5 × 1000 / 500 = 1 ms.
                            if (old != null && ts > old.first && deltaDelay >= 0 && deltaEmitted > 0) deltaDelay * 1_000 / deltaEmitted else null
                        } }
                    } } ?: JSONObject.NULL).put("concealed_samples", number(item.members["concealedSamples"]) ?: JSONObject.NULL)
                    .put("audio_level", number(item.members["audioLevel"]) ?: JSONObject.NULL)
                    .put("codec", item.members["codecId"]?.let { report.statsMap[it.toString()] }?.members?.get("mimeType")?.toString()?.takeIf { it.matches(Regex("(audio|video)/[A-Za-z0-9.-]+")) } ?: JSONObject.NULL)
                    .put("fps", number(item.members["framesPerSecond"]) ?: JSONObject.NULL).put("width", number(item.members["frameWidth"]) ?: JSONObject.NULL)
                    .put("height", number(item.members["frameHeight"]) ?: JSONObject.NULL).put("frames_dropped", number(item.members["framesDropped"]) ?: JSONObject.NULL)
            }.also { if (previous.size > 1_024) { previous.clear(); trackIds.clear(); remoteReports.clear() } }
    }
}
