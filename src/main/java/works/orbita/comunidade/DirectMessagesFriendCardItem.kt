package works.orbita.comunidade

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class DirectMessagesFriendCardItem(
    private val items: List<Any?>,
    private val state: OrbitaUiState,
    private val model: OrbitaViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException unless the item at this index is an OrbitaFriendship.
        val friendship = items[index] as OrbitaFriendship
        // Null when no social profile matches the requester.
        val profile = state.socialProfiles.firstOrNull { it.id == friendship.requesterId }
        Card(
            colors = CardDefaults.cardColors(containerColor = OrbitaSurfaceRaised),
            content = { friendCardContent(profile, model, friendship) },
        )
    }
}

@Composable
private fun friendCardContent(profile: OrbitaProfile?, model: OrbitaViewModel, friendship: OrbitaFriendship) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(profile, 40.dp)
        Text(profile?.displayName ?: "Membro Órbita", Modifier.weight(1f).padding(start = 10.dp), fontWeight = FontWeight.Bold, maxLines = 1)
        TextButton(onClick = DirectMessagesAddFriend(model, friendship)) { Text("Aceitar") }
        IconButton(onClick = DirectMessagesRejectFriend(model, friendship)) { RecusarCloseIcon() }
    }
}
