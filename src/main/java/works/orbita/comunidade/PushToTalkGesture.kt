/*
 * Keeps push-to-talk on while one pointer is held and turns it off when that pointer lifts or the
 * gesture is cancelled.
 */
package works.orbita.comunidade

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.pushToTalkGesture(model: OrbitaViewModel) {
    // Counts a press even if another handler already consumed it.
    awaitFirstDown(requireUnconsumed = false)
    model.setPushToTalkPressed(true)

    waitForUpOrCancellation()
    model.setPushToTalkPressed(false)
}
