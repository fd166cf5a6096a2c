/*
 * Supplies a lazy-list item lambda that renders the muted, bold 11 sp caption placed above the
 * list of text channels.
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

internal object TextChannelsHeader {
  /**
   * The 20 dp top padding opens a gap above the caption inside the list. The 8 dp on the other
   * three sides keeps the caption away from the edges and the first row.
   */
  val content: @Composable (LazyItemScope) -> Unit = { lazyItemScope -> Text(text = "CANAIS DE TEXTO", modifier = Modifier.padding(start = 8.dp, top = 20.dp, end = 8.dp, bottom = 8.dp), color = OrbitaMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
}
