/*
 * Supplies row-scoped content: a single bold uppercase text label that takes its colour and size
 * from the surrounding theme.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object OpenChannelLabel {
  val content: @Composable (RowScope) -> Unit = { Text("ABRIR CANAL", fontWeight = FontWeight.Bold) }
}
