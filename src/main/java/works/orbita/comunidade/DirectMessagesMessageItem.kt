package works.orbita.comunidade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color

private class DirectMessagesMessageItem(
    private val items: List<Any?>,
    private val currentUserId: String,
    private val selected: OrbitaProfile,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException unless the item at this index is an OrbitaDirectMessage.
        val message = items[index] as OrbitaDirectMessage
        // Mine only when the current user sent it; those rows align to the end with a faint lime
        // bubble.
        val mine = message.senderId == currentUserId
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = if (mine) OrbitaLime.copy(alpha = 0.16f) else OrbitaSurfaceRaised
            ) { messageContent(mine, selected, message) }
        }
    }
}

@Composable
private fun messageContent(mine: Boolean, selected: OrbitaProfile, message: OrbitaDirectMessage) {
    Text(message.content, Modifier.padding(horizontal = 12.dp, vertical = 9.dp), color = if (mine) Color.White else Color(0xFFE2E5EC))
}
