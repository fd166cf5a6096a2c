/*
 * Renders one event card per list index for a lazy list. invoke looks up the event by index,
 * resolves its channel from the channel list in the shared UI state, and wraps EventCardContent in
 * a rounded raised card. EventCardContent stacks an optional cropped banner image, the date, the
 * name, an optional description, a channel line and a button. The button passes the channel to the
 * view model's selectChannel. When the channel is not found, the card shows a fallback label and
 * no button.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

class EventsItemsContent(private val items: List<OrbitaEvent>, private val state: OrbitaUiState, private val model: OrbitaViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a position in items, or List.get throws IndexOutOfBoundsException.
        val event = items[index]
        // The channel the event takes place in, if it is still known
        val channel = state.channels.firstOrNull { it.id == event.channelId }
        Card(
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = OrbitaSurfaceRaised),
        ) {
            EventCardContent(event, channel, model)
        }
    }
}

@Composable
private fun EventCardContent(event: OrbitaEvent, channel: OrbitaChannel?, model: OrbitaViewModel) {
    Column {
        // A null, empty or whitespace-only URL skips the banner, so the card opens with the date.
        if (!event.imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = event.imageUrl,
                contentDescription = event.name,
                modifier = Modifier.fillMaxWidth().height(154.dp),
                contentScale = ContentScale.Crop,
            )
        }
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                text = formatEventDate(event.startsAt),
                color = OrbitaLime,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = event.name,
                modifier = Modifier.padding(top = 5.dp),
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
            )
            // A blank description drops this text together with its 7dp top padding.
            if (event.description.isNotBlank()) {
                Text(
                    text = event.description,
                    modifier = Modifier.padding(top = 7.dp),
                    color = Color(0xFFD4D8E3),
                    lineHeight = 19.sp,
                )
            }
            Row(modifier = Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = if (channel?.type == "voice") Icons.Default.Call else Icons.Default.Tag,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = OrbitaMuted,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = channel?.name ?: "Canal da comunidade",
                    color = OrbitaMuted,
                    fontSize = 12.sp,
                )
            }
            // The null check smart-casts channel, so the click passes a non-null channel to
            // selectChannel.
            if (channel != null) {
                OutlinedButton(
                    onClick = { model.selectChannel(channel) },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                ) {
                    Text("Abrir canal")
                }
            }
        }
    }
}
