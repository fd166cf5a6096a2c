/*
 * Puts local participants first, because comparing b's flag before a's sorts true ahead of false.
 */
package works.orbita.comunidade

import kotlin.comparisons.compareValues

class LocalFirstComparator<T> : Comparator<VoiceParticipant> {
    override fun compare(a: VoiceParticipant, b: VoiceParticipant): Int {
        return compareValues(b.isLocal, a.isLocal)
    }
}
