/*
 * Builds the community side drawer in Jetpack Compose. From top to bottom it shows a horizontal
 * strip of servers, a banner for the active server, shortcut buttons to events, members and direct
 * messages, a scrolling channel list grouped by category with voice channels last, and a profile
 * footer. Every composable reads one OrbitaUiState snapshot, plus a VoiceRoomState for voice rows,
 * and sends taps to OrbitaViewModel. Most taps update view-model state first and then call
 * onNavigate, which hands control back to the caller. Colors come from fixed constants here or are
 * derived from the user's accent color in the state.
 */
package works.orbita.comunidade

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
 * These fixed ARGB colors are shared by every composable in the file, while the accent-based
 * colors are computed per row from the state.
 */
private val OrbitaLime = Color(0xFFB9FF35)
private val OrbitaSurfaceRaised = Color(0xFF191D27)
private val OrbitaBorder = Color(0xFF292E3A)
private val OrbitaMuted = Color(0xFF929AAD)
private val OrbitaDanger = Color(0xFFFF5C75)

/**
 * Lays out the whole drawer as one column. The channel list takes the leftover height, so the
 * header, buttons and profile footer keep their size however many channels there are.
 */
@Composable
private fun CommunityDrawer(state: OrbitaUiState, voiceState: VoiceRoomState, model: OrbitaViewModel, onNavigate: () -> Unit) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Text("SUAS COMUNIDADES", modifier = Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 10.dp), color = OrbitaLime, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Server ids are the item keys, so they must be unique, because LazyRow rejects
            // duplicate keys.
            items(state.servers, key = { it.id }) { server -> ServerItem(server, state, model) }
        }
        Spacer(Modifier.height(18.dp))
        // When no server is active, the banner box is skipped entirely and the buttons move up.
        state.activeServer?.let { server ->
            Box(Modifier.fillMaxWidth().height(116.dp)) {
                // isNullOrBlank sends null, empty and whitespace-only URLs to the plain
                // raised-surface background instead of an image load.
                if (!server.bannerUrl.isNullOrBlank()) {
                    AsyncImage(model = server.bannerUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    // A 55% black scrim over the cropped banner keeps the white name and
                    // description readable on bright images.
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)))
                } else {
                    Box(Modifier.fillMaxSize().background(OrbitaSurfaceRaised))
                }
                // Declared last in the Box, so it draws on top of the banner or background.
                Column(Modifier.align(Alignment.BottomStart).padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight with fill = false lets a long name shrink and ellipsize so the
                        // OrbitaPlus icon stays visible, without stretching a short name.
                        Text(server.name, modifier = Modifier.weight(1f, fill = false), fontSize = 20.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (state.orbitaPlusActive) Icon(Icons.Default.WorkspacePremium, contentDescription = "OrbitaPlus ativo", modifier = Modifier.padding(start = 7.dp).size(18.dp), tint = OrbitaLime)
                    }
                    // The elvis operator replaces only a null description, so an empty string is
                    // shown as an empty line.
                    Text(server.description ?: "Sua comunidade na Órbita", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 2)
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The view-model call runs before onNavigate, so the chosen section is recorded before
            // control leaves the drawer.
            OutlinedButton(onClick = { model.openEvents(); onNavigate() }, modifier = Modifier.weight(1f)) {
                Text("EVENTOS", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            OutlinedButton(onClick = { model.openMembers(); onNavigate() }, modifier = Modifier.weight(1f)) {
                Text("MEMBROS", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        OutlinedButton(
            onClick = { model.openDirectMessages(); onNavigate() },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp)
        ) {
            Icon(Icons.Default.ChatBubbleOutline, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(7.dp))
            Text("MENSAGENS E AMIGOS", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // Unread direct messages addressed to the signed-in user
            val unread = state.directMessages.count { it.recipientId == state.session?.userId && it.readAt == null }
            // The count appears only when it is above zero, and the two leading spaces separate it
            // from the label.
            if (unread > 0) Text("  $unread", color = OrbitaDanger, fontWeight = FontWeight.Black)
        }
        // weight(1f) gives the list all the height left in the column, which keeps the footer
        // pinned to the bottom.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)
        ) {
            item { ChannelHeader() }
            // Non-voice channels without a category come first, under the general header.
            items(state.channels.filter { it.type != "voice" && it.categoryId == null }, key = { it.id }) { channel ->
                ChannelItem(channel, state, model, onNavigate)
            }
            // Categories keep the order of state.categories. A non-voice channel whose categoryId
            // matches none of them appears nowhere in the list.
            for (category in state.categories) {
                // The category- prefix keeps header keys apart from channel keys. The channel
                // filters are disjoint, so each channel is keyed only once.
                item(key = "category-${category.id}") { CategoryHeader(category) }
                items(state.channels.filter { it.type != "voice" && it.categoryId == category.id }, key = { it.id }) { channel ->
                    ChannelItem(channel, state, model, onNavigate)
                }
            }
            // Every voice channel is listed here, whatever its category.
            item { VoiceHeader() }
            items(state.channels.filter { it.type == "voice" }, key = { it.id }) { channel ->
                VoiceChannelItem(channel, state, model, onNavigate, voiceState)
            }
        }
        HorizontalDivider(color = OrbitaBorder)
        Row(
            Modifier.fillMaxWidth().clickable { model.openProfile(); onNavigate() }.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            UserAvatar(state.profile, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(state.profile?.displayName ?: "Membro Órbita", fontWeight = FontWeight.Bold)
                Text(state.profile?.headline ?: "Disponível", color = OrbitaMuted, fontSize = 12.sp, maxLines = 1)
            }
            Icon(Icons.Default.Settings, contentDescription = "Configurações", tint = OrbitaMuted)
        }
    }
}

@Composable
private fun CategoryHeader(category: OrbitaCategory) {
    // The name is uppercased and prefixed with a down-pointing triangle, for example "Geral"
    // becomes "▾ GERAL".
    Text("▾ ${category.name.uppercase()}", color = OrbitaMuted, fontSize = 11.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 16.dp, bottom = 5.dp))
}

@Composable
private fun ChannelHeader() {
    Text("# CANAIS DA COMUNIDADE", color = OrbitaMuted, fontSize = 11.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 16.dp, bottom = 5.dp))
}

/**
 * Renders one 76dp-wide server tile. Tapping it selects the server and switches to the Home
 * screen. Unlike channel rows, it does not call onNavigate.
 */
@Composable
private fun ServerItem(server: OrbitaServer, state: OrbitaUiState, model: OrbitaViewModel) {
    val active = server.id == state.activeServerId
    Column(
        modifier = Modifier
            .width(76.dp)
            .clickable { model.selectServer(server.id); model.setScreen(AppScreen.Home) },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(Modifier.size(46.dp)) {
            // The third argument is lime for the active server and transparent otherwise.
            ServerAvatar(server.name, server.iconUrl, if (active) OrbitaLime else Color.Transparent, 46.dp)
            // A 4×36dp rounded lime bar on the left edge is a second marker of the active server.
            if (active) Box(Modifier.align(Alignment.CenterStart).padding(start = 0.dp).size(width = 4.dp, height = 36.dp).clip(RoundedCornerShape(2.dp)).background(OrbitaLime))
        }
        Spacer(Modifier.height(6.dp))
        Text(server.name.uppercase(), color = if (active) Color.White else OrbitaMuted, fontSize = 10.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun ChannelItem(channel: OrbitaChannel, state: OrbitaUiState, model: OrbitaViewModel, onNavigate: () -> Unit) {
    val active = channel.id == state.activeChannelId
    // A channel is unread only if its id is in state.unreadChannels. The row also receives both
    // accent colors from the state.
    ChannelRow(channel, active, state.unreadChannels.contains(channel.id), state.accentColorArgb, state.accentSurfaceColorArgb) {
        model.selectChannel(channel.id)
        model.setScreen(AppScreen.Home)
        onNavigate()
    }
}

/**
 * Draws one text or collaboration channel row and passes taps to onClick. Active, unread and NSFW
 * states decide its background, alphas and colors.
 */
@Composable
private fun ChannelRow(channel: OrbitaChannel, active: Boolean, unread: Boolean, accent: Int, accentSurface: Int, onClick: () -> Unit) {
    // When isCutePixelTheme accepts the accent, brightPink replaces the accent for the active
    // highlight and the active text.
    val cutePixel = isCutePixelTheme(accent)
    // OR-ing with 0xff000000 forces the alpha byte to fully opaque, so an accent of 0x0033AAFF
    // becomes 0xFF33AAFF. This way a stored accent with zero alpha cannot turn invisible.
    val activeAccent = if (cutePixel) brightPink else Color(accent or 0xff000000L.toInt())
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (active) (if (cutePixel) activeAccent.copy(alpha = 0.24f) else Color.White.copy(alpha = 0.12f)) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon's provided alpha is 1 for unread, active or NSFW channels and 0.58 for all
        // others.
        CompositionLocalProvider(LocalContentAlpha provides if (unread || active || channel.nsfw) 1f else 0.58f) {
            Icon(
                if (channel.type == "collaboration") Icons.Default.Groups else if (channel.type == "voice") Icons.Default.VolumeUp else Icons.Default.Lock,
                contentDescription = if (channel.type == "collaboration") "Canal de colaboração" else if (channel.type == "voice") "Canal de voz" else "Canal",
                tint = Color.White,
                modifier = Modifier.size(14.dp)
            )
        }
        Spacer(Modifier.width(8.dp))
        CompositionLocalProvider(LocalContentAlpha provides if (unread || active) 1f else 0.58f) {
            Text(
                channel.name,
                fontSize = 12.sp,
                color = if (active) (if (cutePixel) activeAccent else Color.White) else if (unread) Color.White else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
        }
        // Padding before and after the border gives the pill outer spacing and inner spacing. The
        // 999dp radius rounds it fully whatever its height.
        if (channel.nsfw) Text("NSFW", color = OrbitaDanger, fontSize = 9.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 5.dp).border(1.dp, OrbitaDanger, RoundedCornerShape(999.dp)).padding(horizontal = 3.dp, vertical = 1.dp))
    }
}

@Composable
private fun VoiceHeader() {
    Text("VOZ", color = OrbitaMuted, fontSize = 11.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 16.dp, bottom = 5.dp))
}

/**
 * Draws a voice channel row with a join button. Tapping the row only selects the channel, while
 * the button also joins its voice room.
 */
@Composable
private fun VoiceChannelItem(channel: OrbitaChannel, state: OrbitaUiState, model: OrbitaViewModel, onNavigate: () -> Unit, voiceState: VoiceRoomState) {
    val active = channel.id == state.activeChannelId
    // Joined means the current voice session is in this channel, which is independent of which
    // channel is selected.
    val joined = voiceState.channelId == channel.id
    // The button fill uses the same opaque-alpha trick as ChannelRow, but without the cute-pixel
    // override.
    val activeColor = Color(state.accentColorArgb or 0xff000000L.toInt())
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (active) Color.White.copy(alpha = 0.12f) else Color.Transparent)
            .clickable { model.selectChannel(channel.id); model.setScreen(AppScreen.Home); onNavigate() }
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Mic, contentDescription = if (joined) "Conectado à sala de voz" else "Canal de voz", tint = if (joined) OrbitaLime else Color.White, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(8.dp))
        Text(channel.name, fontSize = 12.sp, color = if (active) Color.White else Color.White.copy(alpha = 0.76f), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Button(
            onClick = { model.selectChannel(channel.id); model.setScreen(AppScreen.Home); onNavigate(); model.joinVoiceChannel() },
            enabled = !joined,
            colors = ButtonDefaults.buttonColors(containerColor = activeColor, contentColor = Color.Black),
            shape = RoundedCornerShape(8.dp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
            modifier = Modifier.height(28.dp)
        ) { Text(if (joined) "CONECTADO" else "ENTRAR", fontSize = 10.sp, fontWeight = FontWeight.Black, maxLines = 1) }
    }
}
