/*
 * Draws the channel at one list position as a row, marked selected when its id matches the active
 * channel's id.
 */
package works.orbita.comunidade

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ChannelItemContent(
    private val items: List<Any?>,
    private val state: OrbitaUiState,
    private val model: OrbitaViewModel,
    private val close: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast throws if the entry at this index is not an OrbitaChannel.
        val channel = items[index] as OrbitaChannel
        val selected = channel.id == state.activeChannel?.id
        // Keyed on model, channel and close, so the same handler is reused across recompositions
        // until one of them changes.
        val onClick = remember(model, channel, close) {
            SelectChannelAndClose(model, channel, close)
        }
        ChannelRow(channel, selected, onClick)
    }
}
