/*
 * Shows a WebRTC track's frames in Compose, pairing sink attachment in the view factory with
 * removal and release in a dispose effect keyed on the same track.
 */
package works.orbita.comunidade

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

// WebRTC video view. It creates a renderer for a video track inside an AndroidView,
// attaches it to the track, and detaches it when the view leaves the composition.
@Composable
private fun WebRtcVideo(track: VoiceVideoTrack, manager: VoiceRoomManager, modifier: Modifier = Modifier) {
    // A one-slot holder lets the factory hand its renderer to the dispose block, and it is renewed
    // whenever track.track changes.
    val renderer = remember(track.track) { arrayOfNulls<SurfaceViewRenderer>(1) }
    AndroidView(
        factory = { context ->
            SurfaceViewRenderer(context).apply {
                init(manager.eglContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                // Only a local camera track is mirrored.
                setMirror(track.local && track.source == "camera")
                track.track.addSink(this)
                renderer[0] = this
            }
        },
        modifier = modifier.background(Color.Black),
    )
    DisposableEffect(track.track) {
        onDispose {
            renderer[0]?.let {
                // The sink is removed before release so no frame reaches a released renderer.
                track.track.removeSink(it)
                it.release()
            }
            // Clearing the slot means a second dispose does nothing.
            renderer[0] = null
        }
    }
}
