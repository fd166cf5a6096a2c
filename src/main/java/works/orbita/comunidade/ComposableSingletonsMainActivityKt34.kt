package works.orbita.comunidade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivityKt34 {
  /**
   * Takes no parameters; screen readers announce the description, since no text is drawn.
   */
  val lambda4: @Composable () -> Unit = { Icon(Icons.Default.ChatBubbleOutline, contentDescription = "Mensagens diretas") }
}
