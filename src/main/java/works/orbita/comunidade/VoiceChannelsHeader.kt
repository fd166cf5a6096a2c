/*
 * Supplies a lazy-list item lambda that renders the muted, bold 11 sp caption placed above the
 * list of voice channels.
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

internal object VoiceChannelsHeader {
  /**
   * The top padding is 22 dp, which is 2 dp more than the text channels caption, so there is a
   * larger gap before this section. The other three sides keep 8 dp.
   */
  val content: @Composable (LazyItemScope) -> Unit = { lazyItemScope -> Text(text = "CANAIS DE VOZ", modifier = Modifier.padding(start = 8.dp, top = 22.dp, end = 8.dp, bottom = 8.dp), color = OrbitaMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
}
