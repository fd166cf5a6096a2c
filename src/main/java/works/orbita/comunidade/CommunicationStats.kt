/*
 * Turns two snapshots of cumulative byte, received and lost counters into a bitrate, a loss
 * percentage and flags for counter resets or loss corrections.
 */
package works.orbita.comunidade

fun communicationDelta(
    nowMs: Double,
    previousMs: Double?,
    bytes: Double?,
    oldBytes: Double?,
    received: Double?,
    oldReceived: Double?,
    lost: Double?,
    oldLost: Double?
): CommunicationDelta {
    val elapsedMs = previousMs?.let { nowMs - it }
    // Gaps that are missing, non-positive, over 60 s or non-finite void every delta, so all
    // results come back null or false.
    val elapsedValid = elapsedMs != null && elapsedMs > 0 && elapsedMs <= 60_000.0 && elapsedMs.isFinite()
    val deltaBytes = if (elapsedValid && bytes != null && oldBytes != null) bytes - oldBytes else null
    val deltaReceived = if (elapsedValid && received != null && oldReceived != null) received - oldReceived else null
    val deltaLost = if (elapsedValid && lost != null && oldLost != null) lost - oldLost else null
    val deltaTotal = (deltaReceived ?: 0.0) + (deltaLost ?: 0.0)
    val lossCorrected = deltaLost != null && deltaLost < 0
    val rawBitrate = deltaBytes
        ?.takeIf { it >= 0 && it.isFinite() }
        ?.let { 8 * it / elapsedMs!! }

    return CommunicationDelta(
        bitrateKbps = rawBitrate,
        lossPercent = if (
            deltaReceived != null && deltaReceived >= 0 &&
            deltaLost != null && deltaLost >= 0 && deltaTotal > 0
        ) 100 * deltaLost / deltaTotal else null,
        lossCorrected = lossCorrected,
        reset = (deltaBytes != null && deltaBytes < 0) ||
            (deltaReceived != null && deltaReceived < 0)
    )
}
