/*
 * Draws one entry of a channel list with Compose, in one of two forms chosen by the channel's type
 * string. A "separator" is a divider with a small centred glyph and ignores selection and clicks.
 * Every other type is a rounded, tappable row whose background, icon tint and text weight follow
 * `selected`. The palette values above are shared: the three `internal` ones can be used elsewhere
 * in the module, while the border colour is private to this file.
 */
package works.orbita.comunidade

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Hex literals are ARGB, so the leading FF makes each colour fully opaque.
 */
internal val OrbitaLime = Color(0xFFB9FF35)
internal val OrbitaSurfaceRaised = Color(0xFF191D27)
private val OrbitaBorder = Color(0xFF292E3A)
internal val OrbitaMuted = Color(0xFF929AAD)

// Channel row: a divider-style row for separators, or a selectable,
// clickable row showing an icon and the channel name.
@Composable
internal fun ChannelRow(
    channel: OrbitaChannel,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The match is an exact, case-sensitive string comparison, so any other value falls through to
    // the clickable row.
    if (channel.type == "separator") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both dividers have weight 1f, so they split the width the glyph leaves over equally,
            // which keeps the glyph centred.
            HorizontalDivider(Modifier.weight(1f), color = OrbitaBorder)
            Text("◇", modifier = Modifier.padding(horizontal = 7.dp), color = OrbitaMuted, fontSize = 11.sp)
            HorizontalDivider(Modifier.weight(1f), color = OrbitaBorder)
        }
        // The early return means a separator never draws the selectable row below.
        return
    }
    // Clip comes before background and clickable, so the highlight and ripple get rounded corners.
    // Clickable comes before padding, so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) OrbitaSurfaceRaised else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every type other than "voice" gets the tag icon, including unknown ones. The icon has no
        // content description because the name text beside it labels the row.
        Icon(
            if (channel.type == "voice") Icons.Default.Call else Icons.Default.Tag,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = if (selected) OrbitaLime else OrbitaMuted
        )
        Spacer(Modifier.width(10.dp))
        // Long names are cut to one line with an ellipsis, so every row keeps the same height.
        Text(channel.name, color = if (selected) Color.White else Color(0xFFC7CCDA), fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
