/*
 * Renders one video track as a lazy-list item that is 88% of the list's width, fills the item's
 * height and is clipped to rounded corners.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

class VoiceVideoItemContent(
    private val items: List<Any?>,
    private val manager: VoiceRoomManager,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast assumes the entry at this index is a VoiceVideoTrack; anything else throws
        // ClassCastException.
        val video = items[index] as VoiceVideoTrack
        WebRtcVideo(
            video,
            manager,
            with(scope) { Modifier.fillParentMaxWidth(0.88f) }.fillMaxHeight().clip(RoundedCornerShape(18.dp)),
        )
    }
}
