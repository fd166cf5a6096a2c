/*
 * Holds a reusable composable lambda that draws the outlined notification bell. Its content
 * description uses the same words as the explore and notifications section caption.
 */
package works.orbita.comunidade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object NotificationsIcon {
  val content: @Composable () -> Unit = { Icon(Icons.Default.NotificationsNone, contentDescription = "Explorar e notificacoes") }
}
