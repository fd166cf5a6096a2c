package works.orbita.comunidade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsMainActivityKt33 {
  /**
   * Black weight here, unlike the Bold label for opening a channel.
   */
  val lambda39: @Composable (RowScope) -> Unit = { Text("SALVAR PERFIL", fontWeight = FontWeight.Black) }
}
