/*
 * Holds a reusable composable lambda that draws the Material groups icon, labelled for
 * accessibility services.
 */
package works.orbita.comunidade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MembersIcon {
  val content: @Composable () -> Unit = { Icon(Icons.Default.Groups, contentDescription = "Membros") }
}
