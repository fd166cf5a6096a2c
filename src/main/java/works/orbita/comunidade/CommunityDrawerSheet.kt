/*
 * Shows the community drawer inside the sheet's column and hands it a callback that closes the
 * drawer.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.CommunityDrawerSheet(
    state: OrbitaUiState,
    voiceState: VoiceRoomState,
    model: OrbitaViewModel,
    scope: CoroutineScope,
    drawer: DrawerState
) {
    CommunityDrawer(state, voiceState, model) {
        // close() is a suspending animation, so it is launched on the caller's scope.
        scope.launch { drawer.close() }
    }
}
