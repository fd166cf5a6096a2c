/*
 * Adds a tie-breaker to another participant comparator: when that comparator returns zero, display
 * names are compared after lowercasing, so case is ignored.
 */
package works.orbita.comunidade

import kotlin.comparisons.compareValues

class ThenByDisplayName<T>(
    private val first: Comparator<VoiceParticipant>
) : Comparator<VoiceParticipant> {
    override fun compare(a: VoiceParticipant, b: VoiceParticipant): Int {
        val primary = first.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.displayName.lowercase(), b.displayName.lowercase())
    }
}
