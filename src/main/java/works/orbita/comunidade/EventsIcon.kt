/*
 * Holds a reusable composable lambda that draws the Material calendar month icon, labelled for
 * accessibility services.
 */
package works.orbita.comunidade

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object EventsIcon {
  val content: @Composable () -> Unit = { Icon(Icons.Default.CalendarMonth, contentDescription = "Eventos") }
}
