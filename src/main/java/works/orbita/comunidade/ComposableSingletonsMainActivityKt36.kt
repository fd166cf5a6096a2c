package works.orbita.comunidade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivityKt36 {
  /**
   * The description matches the wording of the explore and notifications section title.
   */
  val lambda5: @Composable () -> Unit = { Icon(Icons.Default.NotificationsNone, contentDescription = "Explorar e notificacoes") }
}
