/*
 * Bridges the WebRTC stats callback to a coroutine: the delivered report, possibly null, resumes
 * the continuation unless it is no longer active.
 */
package works.orbita.comunidade

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

internal class StatsReportCallback(private val continuation: CancellableContinuation<RTCStatsReport?>) :
    RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport?) {
        if (continuation.isActive) continuation.resume(report)
    }
}
