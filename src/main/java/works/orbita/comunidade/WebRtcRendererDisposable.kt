/*
 * Tears down a video renderer when its Compose effect leaves composition.
 */
package works.orbita.comunidade

import androidx.compose.runtime.DisposableEffectResult
import org.webrtc.SurfaceViewRenderer

class WebRtcRendererDisposable(
    private val holder: Array<SurfaceViewRenderer?>,
    private val video: VoiceVideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        val renderer = holder[0]
        renderer?.let { video.track.removeSink(it); it.release() }
        // Clearing the slot makes a second dispose a no-op.
        holder[0] = null
    }
}
