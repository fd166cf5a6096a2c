/*
 * Supplies a lazy-list item lambda that shows a short consent notice in muted 11 sp text, with 8
 * dp padding on every side.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object LegalConsentNotice {
  /**
   * The text only tells the user that accepting stores a consent record and emails a confirmation.
   * Nothing in this lambda performs either step.
   */
  val content: @Composable (LazyItemScope) -> Unit = { lazyItemScope -> Text(text = "Ao aceitar, seu registro de consentimento sera armazenado e a confirmacao sera enviada ao e-mail da conta.", modifier = Modifier.padding(8.dp), color = OrbitaMuted, fontSize = 11.sp) }
}
