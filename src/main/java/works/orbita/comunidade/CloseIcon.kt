/*
 * Holds a reusable composable lambda that draws the Material close icon, labelled for
 * accessibility services.
 */
package works.orbita.comunidade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object CloseIcon {
  val content: @Composable () -> Unit = { Icon(Icons.Default.Close, contentDescription = "Fechar") }
}
