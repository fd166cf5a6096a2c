/*
 * Builds the root screen: a modal navigation drawer wrapping a scaffold with a top bar and body.
 * One drawer state and one coroutine scope, remembered across recompositions, go to both the
 * drawer content and the top bar, so either can open or close the drawer.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

private val OrbitaBackground = Color(0xFF090B11)
private val OrbitaSurface = Color(0xFF11141C)

@Composable
private fun NativeCommunityApp(
    state: OrbitaUiState,
    voiceState: VoiceRoomState,
    model: OrbitaViewModel,
) {
    // Starts closed, so the drawer shows only after a call through this state.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(
                drawerContainerColor = OrbitaSurface,
                modifier = Modifier.fillMaxWidth(0.88f),
            ) { NavigationDrawerContent(state, voiceState, model, scope, drawerState) }
        },
    ) {
        // The scaffold's padding is handed to the body so content clears the top bar.
        Scaffold(
            topBar = { TopBar(state, scope, drawerState, model) },
            containerColor = OrbitaBackground,
        ) { padding ->
            ScaffoldBody(state, model, voiceState, padding)
        }
    }
}
