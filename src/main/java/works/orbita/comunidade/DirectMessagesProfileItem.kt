package works.orbita.comunidade

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class DirectMessagesProfileItem(
    private val items: List<Any?>,
    private val state: OrbitaUiState,
    private val model: OrbitaViewModel,
    private val currentUserId: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val profile = items[index] as OrbitaProfile
        // Counts only unread messages sent by this profile to the current user, so outgoing or
        // read messages never add.
        val unreadCount = state.directMessages.count { it.senderId == profile.id && it.recipientId == currentUserId && it.readAt == null }
        // Keyed on model and profile, so the handler is rebuilt only when either changes.
        val onClick = remember(model, profile) { directMessageClick(model, profile) }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(15.dp),
            colors = CardDefaults.cardColors(containerColor = OrbitaSurfaceRaised),
            content = { profileCardContent(profile, unreadCount) },
        )
    }
}

private fun directMessageClick(model: OrbitaViewModel, profile: OrbitaProfile): () -> Unit = { model.selectDirectUser(profile.id) }

@Composable
private fun profileCardContent(profile: OrbitaProfile, unreadCount: Int) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(profile, 42.dp)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(profile.displayName, fontWeight = FontWeight.Bold, maxLines = 1)
            profile.username?.let { Text("@$it", color = OrbitaMuted, fontSize = 12.sp) }
        }
        if (unreadCount > 0) Text("$unreadCount", color = OrbitaDanger, fontWeight = FontWeight.Black)
    }
}
