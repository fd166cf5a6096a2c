/*
 * Opens the drawer, suspending until done, so callers need a coroutine.
 */
package works.orbita.comunidade

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawer: DrawerState) {
    drawer.open()
}
