/*
 * Turns successive snapshots of remote voice participants into JOIN and LEAVE cues. A user who
 * disappears is held in departures until a grace deadline, so a brief drop and return makes no
 * sound. The first snapshot after connecting or resynchronizing only records the roster.
 */
package works.orbita.comunidade

class VoicePresenceCues(private val departureGraceMs: Long = 2_000L) {
    private var connected = false
    private var synchronized = false
    private var remoteUsers = emptySet<String>()
    private val departures = linkedMapOf<String, Long>()

    @Synchronized
    fun connected(): VoicePresenceCue? {
        if (connected) return null
        connected = true
        return VoicePresenceCue.JOIN
    }

    @Synchronized
    fun synchronize(userIds: Set<String>) {
        if (!connected) return
        remoteUsers = userIds
        departures.clear()
        synchronized = true
    }

    @Synchronized
    fun update(userIds: Set<String>, nowMs: Long): List<VoicePresenceCue> {
        if (!connected) return emptyList()
        if (!synchronized) {
            synchronize(userIds)
            return emptyList()
        }

        // Users still pending departure count as returning, so reconnecting within the grace
        // window emits no JOIN.
        val hasNewUser = userIds.any { it !in remoteUsers && it !in departures }
        (remoteUsers - userIds).forEach { departures.putIfAbsent(it, nowMs + departureGraceMs) }
        userIds.forEach(departures::remove)
        remoteUsers = userIds

        return buildList {
            if (hasNewUser) add(VoicePresenceCue.JOIN)
            addAll(settle(nowMs))
        }
    }

    @Synchronized
    fun settle(nowMs: Long): List<VoicePresenceCue> {
        // Expired departures collapse into one LEAVE cue, however many users left.
        if (departures.none { it.value <= nowMs }) return emptyList()
        departures.entries.removeIf { it.value <= nowMs }
        return listOf(VoicePresenceCue.LEAVE)
    }

    @Synchronized
    fun nextDepartureAtMs(): Long? = departures.values.minOrNull()

    @Synchronized
    fun resynchronizing() {
        // A próxima atualização volta a sincronizar a lista de participantes.
        synchronized = false
        departures.clear()
    }

    @Synchronized
    fun leave(): VoicePresenceCue? {
        // LEAVE sounds only if connected; the reset lets a later connected() yield JOIN again.
        val cue = if (connected) VoicePresenceCue.LEAVE else null
        reset()
        return cue
    }

    @Synchronized
    fun reset() {
        connected = false
        synchronized = false
        remoteUsers = emptySet()
        departures.clear()
    }
}
