/*
 * Builds the top bar title from the current destination, and shows the server name as a subtitle
 * only on the chat screen.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
internal fun NativeCommunityAppTitle(state: OrbitaUiState) {
    Column {
        Text(
            when (state.destination) {
                AppDestination.Profile -> "Seu perfil"
                AppDestination.Members -> "Membros"
                AppDestination.Events -> "Eventos"
                AppDestination.Notifications -> "Notificações"
                AppDestination.DirectMessages -> "Mensagens"
                // Voice channels show their bare name and other channels get a "# " prefix, so a
                // text channel named general reads "# general"; with no active channel,
                // "Comunidade Órbita" is shown.
                AppDestination.Chat -> state.activeChannel?.let { if (it.type == "voice") it.name else "# ${it.name}" } ?: "Comunidade Órbita"
            },
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        if (state.destination == AppDestination.Chat) {
            // With no active server the subtitle is an empty line rather than hidden.
            Text(state.activeServer?.name.orEmpty(), color = OrbitaMuted, fontSize = 11.sp, maxLines = 1)
        }
    }
}
