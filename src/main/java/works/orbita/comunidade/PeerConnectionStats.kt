/*
 * Suspends a coroutine while WebRTC gathers statistics, handing the continuation to
 * StatsReportCallback.
 */
package works.orbita.comunidade

import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport

internal suspend fun PeerConnection.awaitStats(): RTCStatsReport? =
    suspendCancellableCoroutine { cont ->
        getStats(StatsReportCallback(cont))
    }
