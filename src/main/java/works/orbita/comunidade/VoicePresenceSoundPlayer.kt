/*
 * Plays the join and leave sounds through a two-stream SoundPool with voice-signalling attributes.
 * A cue requested before its sample loads is kept in pending with its request time, and the load
 * listener plays it only if loading finishes within one second. Each sample keeps at most one live
 * stream, so replaying a cue cuts off its previous playback.
 */
package works.orbita.comunidade

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.SystemClock
import android.util.Log

class VoicePresenceSoundPlayer(context: Context) {
    private val pool = SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        ).build()
    private val loaded = mutableSetOf<Int>()
    private val pending = mutableMapOf<Int, Long>()
    private val activeStreams = mutableMapOf<Int, Int>()

    /**
     * Kotlin runs initializers in declaration order, so the listener exists before join and leave
     * start loading.
     */
    init {
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            synchronized(this) {
                if (status == 0) {
                    loaded.add(sampleId)
                    pending.remove(sampleId)?.let { requestedAt ->
                        if (SystemClock.elapsedRealtime() - requestedAt <= 1_000L) playSample(sampleId)
                    }
                } else {
                    pending.remove(sampleId)
                    Log.w(TAG, "Não foi possível carregar o sinal sonoro da sala ($status).")
                }
            }
        }
    }

    private val join = pool.load(context, R.raw.voice_member_join_053a2fe6, 1)
    private val leave = pool.load(context, R.raw.voice_member_leave_005623da, 1)

    @Synchronized
    fun play(cue: VoicePresenceCue) {
        val sample = if (cue == VoicePresenceCue.JOIN) join else leave
        if (sample in loaded) playSample(sample) else pending[sample] = SystemClock.elapsedRealtime()
    }

    private fun playSample(sample: Int) {
        activeStreams.remove(sample)?.let(pool::stop)
        val stream = pool.play(sample, 1f, 1f, 1, 0, 1f)
        // A zero stream ID means playback failed, so there is nothing to stop later.
        if (stream != 0) activeStreams[sample] = stream
    }

    @Synchronized
    fun stop() {
        // Clearing pending stops samples that are still loading from playing when they finish.
        pending.clear()
        activeStreams.values.forEach(pool::stop)
        activeStreams.clear()
    }

    private companion object {
        const val TAG = "OrbitaVoiceCues"
    }
}
