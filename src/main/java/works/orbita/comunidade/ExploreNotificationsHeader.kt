/*
 * Supplies a lazy-list item lambda that renders a small, extra-bold, letter-spaced uppercase
 * section caption in OrbitaLime.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ExploreNotificationsHeader {
  /**
   * The lambda takes the item scope, which matches the shape of lazy-list item content. The 5 dp
   * bottom padding keeps the caption off the rows that follow it.
   */
  val content: @Composable (LazyItemScope) -> Unit = { lazyItemScope -> Text(text = "EXPLORAR E NOTIFICACOES", modifier = Modifier.padding(bottom = 5.dp), color = OrbitaLime, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.4.sp) }
}
