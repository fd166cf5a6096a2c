/*
 * Draws the server at one list position as an avatar, selected when its id equals the active
 * server's id, and selects that server on click.
 */
package works.orbita.comunidade

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ServerItemContent(
    private val items: List<Any?>,
    private val state: OrbitaUiState,
    private val model: OrbitaViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val server = items[index] as OrbitaServer
        val selected = server.id == state.activeServer?.id
        // Remembered per model and server, so the lambda stays stable across recompositions.
        val onClick = remember(model, server) {
            { model.selectServer(server) }
        }
        ServerAvatar(server, selected, onClick)
    }
}
