// Local stand-in for the WebRTC library (org.webrtc): statistics reports.
package org.webrtc

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
