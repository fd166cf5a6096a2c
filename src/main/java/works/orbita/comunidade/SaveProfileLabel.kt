/*
 * Supplies row-scoped content: a single uppercase label in the heaviest Black weight, with colour
 * and size taken from the surrounding theme.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object SaveProfileLabel {
  val content: @Composable (RowScope) -> Unit = { Text("SALVAR PERFIL", fontWeight = FontWeight.Black) }
}
