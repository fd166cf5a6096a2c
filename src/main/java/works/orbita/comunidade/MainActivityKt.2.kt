/*
 * Draws two parts of a dark Compose UI: a tappable server tile and one voice-participant row. Each
 * reads only the model it is given and sets its look from the selection, local-user and mute
 * flags, using the private colors declared at the end.
 */
@file:JvmName("MainActivityKt")

package works.orbita.comunidade

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Selection turns the 54 dp circle into a lime-filled, lime-outlined rounded square, inside a
 * fixed 62 dp column with a caption.
 */
@Composable
private fun ServerAvatar(server: OrbitaServer, selected: Boolean, onClick: () -> Unit) {
    Column(modifier = Modifier.width(62.dp).clickable(onClick = onClick), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(if (selected) RoundedCornerShape(16.dp) else CircleShape)
                .background(if (selected) OrbitaLime else OrbitaSurfaceRaised)
                .then(if (selected) Modifier.border(2.dp, OrbitaLime, RoundedCornerShape(16.dp)) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // A null, empty or whitespace-only URL falls back to initials; a one-letter name shows
            // just that letter, because take(2) stops at the name's length.
            if (!server.iconUrl.isNullOrBlank()) {
                // Crop fills the clipped badge, so a non-square icon is cut off rather than
                // padded.
                AsyncImage(model = server.iconUrl, contentDescription = server.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                // Without an icon, show the first two letters of the server name
                Text(server.name.take(2).uppercase(), color = if (selected) Color.Black else Color.White, fontWeight = FontWeight.Black)
            }
        }
        // A long name is cut with an ellipsis so it stays within the 62 dp column.
        Text(server.name, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 5.dp))
    }
}


@Composable
private fun VoiceDrawerParticipant(participant: VoiceParticipant) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 42.dp, top = 4.dp, end = 12.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An OrbitaProfile is built here so the shared avatar composable can draw the participant
        // at 27 dp.
        UserAvatar(OrbitaProfile(participant.userId, participant.displayName, null, participant.avatarUrl, null), 27.dp)
        Spacer(Modifier.width(9.dp))
        // weight(1f) gives the name all the width left after the avatar and icon, so a long name
        // is ellipsized and the icon stays at the right edge.
        Text(
            participant.displayName,
            modifier = Modifier.weight(1f),
            color = if (participant.isLocal) OrbitaLime else Color(0xFFC7CCDA),
            fontSize = 12.sp,
            fontWeight = if (participant.isLocal) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The mute flag sets the icon, its description and its tint together.
        Icon(
            imageVector = if (participant.muted) Icons.Default.MicOff else Icons.Default.Mic,
            contentDescription = if (participant.muted) "Microfone mutado" else "Microfone ativo",
            modifier = Modifier.size(14.dp),
            tint = if (participant.muted) OrbitaDanger else OrbitaLime,
        )
    }
}

/**
 * Used for the selected tile, the local user's name and an active microphone.
 */
private val OrbitaLime = Color(0xFFB9FF35)
private val OrbitaSurfaceRaised = Color(0xFF191D27)
private val OrbitaDanger = Color(0xFFFF5C75)
