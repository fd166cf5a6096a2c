/*
 * Fills a row with a calendar icon, a 7 dp gap and a bold "EVENTOS" label. Because it is a
 * RowScope extension, it can only be called inside a Row-style content slot, such as a button's
 * content.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.EventosButtonContent() {
    // A null contentDescription keeps the icon out of accessibility output, because the "EVENTOS"
    // text beside it already names the action.
    Icon(
        Icons.Default.CalendarMonth,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(7.dp))
    Text(
        "EVENTOS",
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
