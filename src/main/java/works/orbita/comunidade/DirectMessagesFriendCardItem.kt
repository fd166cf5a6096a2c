package works.orbita.comunidade

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable

private class DirectMessagesFriendCardItem(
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
