/*
 * Rate and loss between two stat samples; reset marks counters that decreased.
 */
package works.orbita.comunidade

data class CommunicationDelta(
    val bitrateKbps: Double?,
    val lossPercent: Double?,
    val lossCorrected: Boolean,
    val reset: Boolean
)
