/*
 * Renders the channel row at a lazy-list index, then one participant entry for each occupant that
 * the voice state lists under that channel's id.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class CommunityDrawerVoiceChannelItem(
    private val items: List<OrbitaChannel>,
    private val state: OrbitaUiState,
    private val model: OrbitaViewModel,
    private val close: () -> Unit,
    private val voiceState: VoiceRoomState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]

        Column {
            ChannelRow(
                channel = channel,
                selected = channel.id == state.activeChannel?.id,
                onClick = remember(model, channel, close) {
                    SelectChannelAndCloseAlt(model, channel, close)
                },
            )
            // A channel with no roomOccupants entry gets an empty list, so only its row is drawn.
            voiceState.roomOccupants[channel.id].orEmpty().forEach { participant ->
                VoiceDrawerParticipant(participant = participant)
            }
        }
    }
}
