/*
 * Renders the channel row at a lazy-list index, marking it selected when its id equals the active
 * channel's id.
 */
package works.orbita.comunidade

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class CommunityDrawerChannelItem(
    private val items: List<OrbitaChannel>,
    private val state: OrbitaUiState,
    private val model: OrbitaViewModel,
    private val close: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]

        ChannelRow(
            channel = channel,
            selected = channel.id == state.activeChannel?.id,
            onClick = remember(model, channel, close) {
                SelectChannelAndClose(model, channel, close)
            },
        )
    }
}
