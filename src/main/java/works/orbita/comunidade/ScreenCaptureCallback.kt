/*
 * Forwards the end of a media projection to the voice room's screen-share stop.
 */
package works.orbita.comunidade

import android.media.projection.MediaProjection

class ScreenCaptureCallback(
    private val manager: VoiceRoomManager
) : MediaProjection.Callback() {
    override fun onStop() = manager.stopScreenShare()
}
