/*
 * Draws one video track as a lazy-list item filling the parent's height and 88% of its width, with
 * rounded corners.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.WebRtcVideoItem(items: List<Any?>, index: Int, manager: VoiceRoomManager) {
    // The item at index is cast to VoiceVideoTrack, so the cast throws if it is any other type.
    WebRtcVideo(
        track = items[index] as VoiceVideoTrack,
        manager = manager,
        modifier = Modifier
            .fillParentMaxWidth(0.88f)
            .fillMaxHeight()
            .clip(RoundedCornerShape(18.dp))
    )
}
