/*
 * Supplies row content for a sign-out control: a logout icon, an 8 dp gap and a label, both in
 * OrbitaDanger.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object LogoutLabel {
  /**
   * The icon's content description is null, so accessibility services read only the adjacent text.
   * The AutoMirrored icon flips in right-to-left layouts.
   */
  val content: @Composable (RowScope) -> Unit = { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, tint = OrbitaDanger); Spacer(Modifier.width(8.dp)); Text("Sair da conta", color = OrbitaDanger) }
}
