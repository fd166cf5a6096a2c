package works.orbita.comunidade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivityKt39 {
  /**
   * A null description here would leave the close icon unlabelled for screen readers.
   */
  val lambda8: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Fechar") }
}
