/*
 * Draws one chat message as a row: a circular avatar beside a column holding the author's name, a
 * formatted timestamp and the message body. MessageRow passes the message's author, which may be
 * null, to UserAvatar. UserAvatar loads the avatar URL with Coil when one is present, and
 * otherwise shows the name's first letter. The highlighted flag changes only the colour of the
 * name.
 */
package works.orbita.comunidade

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Used both as the avatar's background fill and as the name colour for highlighted messages.
 */
private val OrbitaLime = Color(0xFFB9FF35)
private val OrbitaMuted = Color(0xFF929AAD)

@Composable
private fun MessageRow(message: OrbitaMessage, highlighted: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        UserAvatar(profile = message.author, size = 42.dp)
        Spacer(Modifier.width(11.dp))
        // weight(1f) gives the text column whatever width is left after the 42dp avatar and the
        // 11dp spacer, so long content wraps instead of overflowing the row.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    message.author?.displayName ?: "Membro Órbita",
                    color = if (highlighted) OrbitaLime else Color.White,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(8.dp))
                Text(formatMessageTime(message.createdAt), color = OrbitaMuted, fontSize = 11.sp)
            }
            Text(
                message.content,
                modifier = Modifier.padding(top = 3.dp),
                color = Color(0xFFE2E5EC),
                lineHeight = 21.sp,
            )
        }
    }
}

@Composable
private fun UserAvatar(profile: OrbitaProfile?, size: Dp) {
    // Clip comes before background so the lime fill is drawn inside the circle; in the other order
    // the fill would stay square.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(OrbitaLime),
        contentAlignment = Alignment.Center,
    ) {
        // A null profile makes the whole chain null, which counts as blank, so it falls through to
        // the initial.
        if (!profile?.avatarUrl.isNullOrBlank()) {
            AsyncImage(
                model = profile?.avatarUrl,
                contentDescription = profile?.displayName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // "ana" shows "A", and a null profile or name shows "O". An empty name yields "" from
            // take(1), which is not null, so nothing is shown.
            Text(
                profile?.displayName?.take(1)?.uppercase() ?: "O",
                color = Color.Black,
                fontWeight = FontWeight.Black,
            )
        }
    }
}
