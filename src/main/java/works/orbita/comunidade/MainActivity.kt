package works.orbita.comunidade

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color as AndroidColor
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.filled.BluetoothAudio
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.PresentToAll
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SpeakerPhone
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

class MainActivity : ComponentActivity() {

    private val model by viewModels<OrbitaViewModel>()
    /**
     * Held as Compose state so that replacing or clearing it recomposes and shows or removes the
     * dialog. Null means no invitation is pending.
     */
    private var incomingInvitation by mutableStateOf<String?>(null)

    // setContent does not run again for a new intent on a running activity,
    // so the pending invitation is replaced here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps the activity's intent in line with the newest link, so later reads of intent do
        // not see the launch one.
        setIntent(intent)
        incomingInvitation = intent.data
            ?.toString()
            ?.let(::communityInvitationCode)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("incomingInvitation", incomingInvitation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        incomingInvitation = intent?.data?.toString()?.let(::communityInvitationCode)
        // A recreated activity keeps the same intent: the saved code (null once dismissed) wins over it.
        if (savedInstanceState != null) incomingInvitation = savedInstanceState.getString("incomingInvitation")
        enableEdgeToEdge()
        setContent {
            OrbitaTheme {
                OrbitaRoot(model = model)
                // Observe the state here so the invitation dialog is shown only once signed in
                val orbitaStateForInvitation by model.state.collectAsState()
                // The code stays pending while signed out. The dialog appears once a session
                // exists and is cleared only by dismissing it.
                incomingInvitation?.let { code ->
                    if (orbitaStateForInvitation.session != null) {
                        CommunityInvitationDialog(
                            state = orbitaStateForInvitation,
                            initialInput = code,
                            onClose = { incomingInvitation = null },
                            onJoined = model::reloadCommunities,
                        )
                    }
                }
            }
        }
    }
}

internal val OrbitaLime = Color(0xFFB9FF35)
internal val OrbitaSurfaceRaised = Color(0xFF191D27)
internal val OrbitaMuted = Color(0xFF929AAD)
internal val OrbitaDanger = Color(0xFFFF5C75)
internal val OrbitaBorder = Color(0xFF292E3A)
internal val OrbitaBackground = Color(0xFF090B11)
internal val OrbitaSurface = Color(0xFF11141C)
internal val OrbitaPrimary = OrbitaLime
internal val Ink = Color.White

/*
 * Builds the root screen: a modal navigation drawer wrapping a scaffold with a top bar and body.
 * One drawer state and one coroutine scope, remembered across recompositions, go to both the
 * drawer content and the top bar, so either can open or close the drawer.
 */



@Composable
internal fun NativeCommunityApp(
    state: OrbitaUiState,
    voiceState: VoiceRoomState,
    model: OrbitaViewModel,
) {
    // Starts closed, so the drawer shows only after a call through this state.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(
                drawerContainerColor = OrbitaSurface,
                modifier = Modifier.fillMaxWidth(0.88f),
            ) { CommunityDrawerSheet(state, voiceState, model, scope, drawerState) }
        },
    ) {
        // The scaffold's padding is handed to the body so content clears the top bar.
        Scaffold(
            topBar = { NativeCommunityAppTopBar(state, scope, drawerState, model)() },
            containerColor = OrbitaBackground,
        ) { padding ->
            ScaffoldBody(state, model, voiceState, padding)
        }
    }
}

@Composable
private fun ScaffoldBody(state: OrbitaUiState, model: OrbitaViewModel, voiceState: VoiceRoomState, padding: PaddingValues) {
    Column(Modifier.fillMaxSize().padding(padding)) {
        state.notice?.let { Text(it, Modifier.fillMaxWidth().clickable { model.dismissNotice() }.background(OrbitaSurfaceRaised).padding(12.dp), color = OrbitaLime, fontSize = 12.sp) }
        Box(Modifier.weight(1f)) {
            when (state.destination) {
                AppDestination.Chat -> if (state.activeChannel?.type == "voice") VoiceChannelScreen(state, voiceState, model) else ChatScreen(state, model)
                AppDestination.Members -> MembersScreen(state)
                AppDestination.Events -> EventsScreen(state, model)
                AppDestination.DirectMessages -> DirectMessagesScreen(state, voiceState, model)
                AppDestination.Notifications -> NotificationsScreen(state, model)
                AppDestination.Profile -> ProfileScreen(state, model)
            }
        }
    }
}

/*
 * Builds the community side drawer in Jetpack Compose. From top to bottom it shows a horizontal
 * strip of servers, a banner for the active server, shortcut buttons to events, members and direct
 * messages, a scrolling channel list grouped by category with voice channels last, and a profile
 * footer. Every composable reads one OrbitaUiState snapshot, plus a VoiceRoomState for voice rows,
 * and sends taps to OrbitaViewModel. Most taps update view-model state first and then call
 * onNavigate, which hands control back to the caller. Colors come from fixed constants here or are
 * derived from the user's accent color in the state.
 */



/**
 * Lays out the whole drawer as one column. The channel list takes the leftover height, so the
 * header, buttons and profile footer keep their size however many channels there are.
 */
@Composable
internal fun CommunityDrawer(state: OrbitaUiState, voiceState: VoiceRoomState, model: OrbitaViewModel, onNavigate: () -> Unit) {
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
                voiceState.roomOccupants[channel.id].orEmpty().forEach { VoiceDrawerParticipant(it) }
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
 * Renders one server tile. Tapping it selects the server and switches to the chat. Unlike channel
 * rows, it does not call onNavigate.
 */
@Composable
private fun ServerItem(server: OrbitaServer, state: OrbitaUiState, model: OrbitaViewModel) {
    ServerAvatar(server, server.id == state.activeServer?.id) { model.selectServer(server); model.openChat() }
}

@Composable
private fun ChannelItem(channel: OrbitaChannel, state: OrbitaUiState, model: OrbitaViewModel, onNavigate: () -> Unit) {
    val active = channel.id == state.activeChannel?.id
    ChannelRow(channel, active) {
        model.selectChannel(channel)
        model.openChat()
        onNavigate()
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
    val active = channel.id == state.activeChannel?.id
    // Joined means the current voice session is in this channel, which is independent of which
    // channel is selected.
    val joined = voiceState.channelId == channel.id
    val activeColor = OrbitaLime
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (active) Color.White.copy(alpha = 0.12f) else Color.Transparent)
            .clickable { model.selectChannel(channel); model.openChat(); onNavigate() }
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Mic, contentDescription = if (joined) "Conectado à sala de voz" else "Canal de voz", tint = if (joined) OrbitaLime else Color.White, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(8.dp))
        Text(channel.name, fontSize = 12.sp, color = if (active) Color.White else Color.White.copy(alpha = 0.76f), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Button(
            onClick = { model.selectChannel(channel); model.openChat(); onNavigate(); model.joinVoice() },
            enabled = !joined,
            colors = ButtonDefaults.buttonColors(containerColor = activeColor, contentColor = Color.Black),
            shape = RoundedCornerShape(8.dp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
            modifier = Modifier.height(28.dp)
        ) { Text(if (joined) "CONECTADO" else "ENTRAR", fontSize = 10.sp, fontWeight = FontWeight.Black, maxLines = 1) }
    }
}

/*
 * Draws one entry of a channel list with Compose, in one of two forms chosen by the channel's type
 * string. A "separator" is a divider with a small centred glyph and ignores selection and clicks.
 * Every other type is a rounded, tappable row whose background, icon tint and text weight follow
 * `selected`.
 */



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

/*
 * Renders one channel's chat: an optional topic banner, then either a welcome panel for an empty
 * channel or the message list, a mention-suggestion card, and the message composer. The draft text
 * is local Compose state. Mention suggestions are recomputed from that draft on every
 * recomposition and filtered from state.members. Choosing a suggestion rewrites only the draft's
 * last word. Sending goes through OrbitaViewModel.sendMessage, and the draft is cleared only when
 * the returned result succeeds.
 */



@Composable
private fun ChatScreen(state: OrbitaUiState, model: OrbitaViewModel) {
    val listState = rememberLazyListState()
    val activeChannelId = state.activeChannel?.id
    // Keyed on the channel id, so switching channels throws away the old draft and starts empty;
    // having no channel (null id) is its own key.
    var draft by remember(activeChannelId) { mutableStateOf("") }
    // Start of the last whitespace-separated word of the draft; a mention is a word beginning with '@'.
    val tokenStart = draft.indexOfLast { it.isWhitespace() } + 1
    // Example: for the draft "oi @an", the last whitespace is at index 2, so tokenStart is 3, the
    // token is "@an" and the query is "an". If the draft has no whitespace, tokenStart is 0. If
    // the draft ends in a space, the token is empty and no suggestions appear.
    val mentionQuery = draft.substring(tokenStart).takeIf { it.startsWith("@") }?.drop(1) ?: ""
    // A bare "@" gives a blank query, which matches every member before the cap of six. A null
    // username never counts as a match.
    val suggestions = if (draft.substring(tokenStart).startsWith("@")) {
        state.members
            .filter { member ->
                mentionQuery.isBlank() ||
                    member.profile.displayName.contains(mentionQuery, ignoreCase = true) ||
                    member.profile.username?.contains(mentionQuery, ignoreCase = true) == true
            }
            .take(6)
    } else emptyList()
    // Keyed on the message count, so it runs on first composition and whenever a message is added
    // or removed. A change that keeps the count the same does not scroll.
    LaunchedEffect(state.messages.size) {
        if (state.messages.isNotEmpty()) listState.animateScrollToItem(state.messages.lastIndex)
    }
    Column(Modifier.fillMaxSize().imePadding()) {
        // The banner shows only for a topic that is neither null nor blank.
        state.activeChannel?.topic?.takeIf { it.isNotBlank() }?.let {
            Row(
                Modifier.fillMaxWidth().background(OrbitaSurface).padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(OrbitaLime))
                Spacer(Modifier.width(10.dp))
                Text(it, color = OrbitaMuted, fontSize = 12.sp, maxLines = 2)
            }
        }
        // The welcome panel needs both an empty list and no load in progress. While loading with
        // no messages, the empty LazyColumn below is shown instead.
        if (state.messages.isEmpty() && !state.loading) {
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(28.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.size(72.dp).clip(RoundedCornerShape(22.dp)).background(OrbitaLime), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Tag, null, Modifier.size(40.dp), tint = Color.Black)
                }
                Spacer(Modifier.height(20.dp))
                Text("Bem-vindo a #${state.activeChannel?.name ?: "canal"}", fontSize = 22.sp, fontWeight = FontWeight.Black)
                Text("Este canal está esperando a primeira mensagem.", color = OrbitaMuted, modifier = Modifier.padding(top = 8.dp))
            }
        } else {
            LazyColumn(
                Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Rows are keyed by message id, so items keep their state when new messages are
                // inserted. Ids must be unique within the list.
                items(state.messages, key = { it.id }) { message ->
                    val index = state.messages.indexOf(message)
                    // The previous message is found from this message's position. For the first
                    // item the index is 0, getOrNull(-1) returns null, and that row is never
                    // compact.
                    val previous = state.messages.getOrNull(index - 1)
                    // The gap is compared with 5 * 60 * 1000 = 300 000 (five minutes in
                    // millisecond units). With the same author, a gap of 299 999 makes the row
                    // compact and a gap of 300 000 does not.
                    val compact = previous != null && previous.authorId == message.authorId &&
                        runCatching { Instant.parse(message.createdAt).toEpochMilli() - Instant.parse(previous.createdAt).toEpochMilli() < 5 * 60 * 1000 }.getOrDefault(false)
                    MessageRow(message, compact)
                }
            }
        }
        // The card shows only while the draft's last word starts with "@" and at least one member
        // matches.
        if (suggestions.isNotEmpty()) {
            Card(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = OrbitaSurfaceRaised),
            ) {
                Column {
                    suggestions.forEach { member ->
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // The token is the one buildMessageMentions looks for (username,
                                // else display name). The trailing space starts a new, empty token,
                                // which closes the suggestion card. Example: "oi @an" with member
                                // "Ana Souza" (username "ana") becomes "oi @ana ".
                                val replacement = "@${member.profile.username?.takeIf { it.isNotBlank() } ?: member.profile.displayName} "
                                // Only the range from tokenStart to the end of the draft is
                                // replaced. Any text before the partial mention is kept.
                                draft = draft.replaceRange(tokenStart, draft.length, replacement)
                            }.padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(member.profile.displayName, fontWeight = FontWeight.Bold)
                            member.profile.username?.let {
                                Spacer(Modifier.width(8.dp))
                                Text(it, color = OrbitaMuted, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp).clip(RoundedCornerShape(18.dp)).background(OrbitaSurfaceRaised).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                draft,
                { draft = it.take(4000) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Conversar em #${state.activeChannel?.name.orEmpty()}", color = OrbitaMuted) },
                shape = RoundedCornerShape(16.dp),
                maxLines = 5,
            )
            // The draft is cleared only on a successful send, so text from a failed send stays in
            // the field for a retry. The button is enabled only for a non-blank draft with no send
            // in flight, which stops repeated taps during a send.
            IconButton(
                onClick = { model.sendMessage(draft).onSuccess { draft = "" } },
                enabled = draft.isNotBlank() && !state.sending,
            ) {
                // While sending, a spinner takes the icon's place. Otherwise the send icon is
                // muted for a blank draft and lime when there is text to send.
                if (state.sending) CircularProgressIndicator(Modifier.size(20.dp), color = OrbitaLime, strokeWidth = 2.dp)
                else Icon(Icons.AutoMirrored.Filled.Send, "Enviar", tint = if (draft.isBlank()) OrbitaMuted else OrbitaLime)
            }
        }
    }
}

/*
 * Draws one chat message as a row: a circular avatar beside a column holding the author's name, a
 * formatted timestamp and the message body. MessageRow passes the message's author, which may be
 * null, to UserAvatar. UserAvatar loads the avatar URL with Coil when one is present, and
 * otherwise shows the name's first letter. The highlighted flag changes only the colour of the
 * name.
 */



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
internal fun UserAvatar(profile: OrbitaProfile?, size: Dp) {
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

// Card for a ringing direct call, with accept and decline actions for the callee
// and a cancel action for the caller.
@Composable
internal fun DirectCallNotice(state: OrbitaUiState, model: OrbitaViewModel, modifier: Modifier = Modifier) {
    val call = state.directCall ?: return
    if (call.status != "ringing") return
    val context = LocalContext.current
    val incoming = call.calleeId == state.session?.userId
    val peerId = if (incoming) call.callerId else call.calleeId
    val peer = state.socialProfiles.firstOrNull { it.id == peerId }
    val micRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.directCallAction("accept")
    }
    Card(modifier = modifier.padding(12.dp).fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = OrbitaSurfaceRaised)) {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(profile = peer, size = 48.dp)
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(text = if (incoming) "CHAMADA RECEBIDA" else "CHAMANDO", color = OrbitaLime, fontSize = 10.sp, fontWeight = FontWeight.Black)
                Text(text = peer?.displayName ?: "Amizade da Órbita", fontWeight = FontWeight.Bold, maxLines = 1)
                Text(text = if (call.kind == "video") "Videochamada" else "Chamada de voz", color = OrbitaMuted, fontSize = 11.sp)
            }
            if (incoming) {
                IconButton(onClick = { model.directCallAction("decline") }) { Icon(imageVector = Icons.Default.CallEnd, contentDescription = "Recusar chamada") }
                // Accepting needs the microphone; ask for it first when it is not granted yet.
                IconButton(onClick = { if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) model.directCallAction("accept") else micRequest.launch(Manifest.permission.RECORD_AUDIO) }) { Icon(imageVector = Icons.Default.Call, contentDescription = "Aceitar chamada") }
            } else IconButton(onClick = { model.directCallAction("cancel") }) { Icon(imageVector = Icons.Default.CallEnd, contentDescription = "Cancelar chamada") }
        }
    }
}

/*
 * Renders the direct-messaging screen in Compose. With no conversation open it lists accepted
 * friends, and once a friend is picked it shows a header with voice and video call buttons above
 * either the in-call surface or the two-way message thread with a composer. Friend ids come from
 * the session user and the friendship list. Every action goes through the view model: selecting a
 * user, creating a call and sending a message. Creating a call first checks runtime permissions;
 * if any is missing, the call type waits in state until the permission callback either creates the
 * call or clears it.
 */



@Composable
private fun DirectMessagesScreen(
    state: OrbitaUiState,
    voiceRoomState: VoiceRoomState,
    model: OrbitaViewModel,
) {
    val context = LocalContext.current
    // Falls back to an empty string when there is no session. Then no requester id matches, so
    // every accepted friendship maps to its requester.
    val currentUserId = state.session?.userId.orEmpty()
    // For each accepted friendship the friend is the side that is not the current user. For
    // example, requester "a" with addressee "b" yields "b" when the user is "a" and "a" when the
    // user is "b". The set drops duplicates.
    val friendIds = state.friendships.filter { it.status == "accepted" }
        .map { if (currentUserId == it.requesterId) it.addresseeId else it.requesterId }
        .toSet()
    // Null when nothing is selected or the selected id is not among the loaded profiles; both
    // cases show the friend list.
    val selectedProfile = state.socialProfiles.firstOrNull { it.id == state.selectedDirectUserId }
    // Only an accepted call replaces the message thread. A call with any other status still
    // disables the call buttons, because those check state.directCall against null.
    val callRoom = state.directCall?.takeIf { it.status == "accepted" }
    // Keyed on the selected profile id, so opening another conversation resets the draft and any
    // pending call type.
    var draft by remember(selectedProfile?.id) { mutableStateOf("") }
    var pendingCallType by remember(selectedProfile?.id) { mutableStateOf<String?>(null) }
    // The callback reads pendingCallType, which startCall sets before launching. requireNotNull
    // throws if it is null when permission is granted.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val profile = selectedProfile
        // A denial drops the pending request and creates no call.
        if (!granted) {
            pendingCallType = null
        } else {
            profile?.let { target ->
                model.startDirectCall(target.id, requireNotNull(pendingCallType))
                pendingCallType = null
            }
        }
    }

    // Stores the type first so the permission callback can still read it if a request is needed.
    fun startCall(profile: OrbitaProfile, type: String) {
        pendingCallType = type
        val permissions = requiredCallPermissions(type)
        // Calls are created directly only when every permission in the list is already granted.
        val alreadyGranted = permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (alreadyGranted) {
            model.startDirectCall(profile.id, type)
            pendingCallType = null
        } else {
            // Asks the system for the permission; the call is created in the launcher result.
            permissionLauncher.launch(permissions.first())
        }
    }

    if (selectedProfile == null) {
        LazyColumn(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(14.dp),
        ) {
            // The spinner is the first item while loading, above any friends already loaded.
            if (state.loading) item { CircularProgressIndicator() }
            // Requests, friends and the directory of other users.
            populateDirectList(state, friendIds, currentUserId, model)
        }
        // Returning here skips the conversation layout below.
        return
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clearing the selection brings back the friend list.
            IconButton(onClick = { model.selectDirectUser(null) }) { Icon(Icons.Rounded.ArrowBack, null) }
            UserAvatar(selectedProfile, 38.dp)
            Text(selectedProfile.displayName, Modifier.weight(1f).padding(start = 10.dp), fontWeight = FontWeight.Bold, maxLines = 1)
            // Both call buttons stay disabled while any direct call exists in state, whatever its
            // status.
            IconButton(onClick = { startCall(selectedProfile, "voice") }, enabled = state.directCall == null) { Icon(Icons.Rounded.Call, "Chamada") }
            IconButton(onClick = { startCall(selectedProfile, "video") }, enabled = state.directCall == null) { Icon(Icons.Rounded.Videocam, "Vídeo") }
        }
        HorizontalDivider(color = OrbitaBorder)

        if (callRoom != null) {
            NativeCallSurface(state = state, voiceState = voiceRoomState, model = model, modifier = Modifier.weight(1f))
        } else {
            // Keeps only messages between the two users, in either direction.
            val messages = state.directMessages.filter {
                (it.senderId == currentUserId && it.recipientId == selectedProfile.id) ||
                    (it.senderId == selectedProfile.id && it.recipientId == currentUserId)
            }
            val listState = rememberLazyListState()
            // Keyed on the message count, so it runs on first composition and again whenever a
            // message is added, scrolling to the newest one. It does not run on an empty thread.
            LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex) }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(12.dp)) {
                items(messages.size, key = { messages[it].id }) { index ->
                    val message = messages[index]
                    // Own messages sit at the end with a tinted primary background; the other
                    // user's sit at the start on dark grey.
                    val mine = message.senderId == currentUserId
                    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                        Surface(color = if (mine) OrbitaPrimary.copy(alpha = .18f) else Color(0xFF30302D), shape = RoundedCornerShape(16.dp)) {
                            Text(message.content, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth().imePadding().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = draft, onValueChange = { draft = it }, modifier = Modifier.weight(1f), placeholder = { Text("Mensagem para ${selectedProfile.displayName}") }, maxLines = 4)
                // The draft is cleared as soon as it is handed to the model, whatever the send
                // outcome. The button is disabled for blank drafts and while state.sending is
                // true.
                IconButton(onClick = { model.sendDirectMessage(draft); draft = "" }, enabled = draft.isNotBlank() && !state.sending) {
                    Icon(Icons.AutoMirrored.Rounded.Send, "Enviar")
                }
            }
        }
    }
}

/*
 * Backs the direct-messages screen: sending a draft, starting a voice call behind a microphone
 * permission check, and building the requests, friends and directory sections of a lazy list. For
 * calls, startCallWithPermission either calls OrbitaViewModel at once or saves the callee in a
 * MutableState and launches the permission request. onCallPermissionResult then reads that saved
 * callee back and clears it. So the target must be saved before the launcher fires.
 */


// Helpers for the direct messages screen, covering message drafts, starting calls with a
// microphone permission check, and filling the friends and directory lists.
private fun setDraft(state: MutableState<String>, text: String?) { state.value = text.orEmpty() }

private fun setCallTarget(state: MutableState<String>, value: String?) { state.value = value.orEmpty() }

private inline fun messageDraft(state: MutableState<String>): String = state.value

private inline fun callTarget(state: MutableState<String>): String? = state.value.ifEmpty { null }

private inline fun onCallPermissionResult(
    profile: OrbitaProfile?,
    model: OrbitaViewModel,
    state: MutableState<String>,
    granted: Boolean,
) {
    // The target is read before it is cleared, so a denied request leaves no stale callee for a
    // later grant to dial.
    val targetId = callTarget(state)
    setCallTarget(state, null)
    // A call starts only when all three hold; if the profile became null while the dialog was
    // open, the grant is ignored.
    if (granted && targetId != null && profile != null) {
        model.startDirectCall(profile.id, targetId)
    }
}

private inline fun startCallWithPermission(profile: OrbitaProfile?, context: Context, model: OrbitaViewModel, launcher: ManagedActivityResultLauncher<String, Boolean>, state: MutableState<String>, targetId: String) {
    // Without a profile there is no caller id, so nothing is stored and no permission is
    // requested.
    if (profile == null) {
        return
    }

    val microphonePermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    if (microphonePermissionGranted) {
        model.startDirectCall(profile.id, targetId)
    } else {
        // The target is saved first so the result callback can recover which user to call.
        setCallTarget(state, targetId)
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

private fun LazyListScope.populateDirectList(
    state: OrbitaUiState,
    friendIds: Set<String>,
    selfId: String,
    model: OrbitaViewModel,
) {
    item {
        Text(
            "Solicitações",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
    // Only pending requests addressed to the current user appear; requests the user sent are left
    // out.
    val pendingRequests = state.friendships.filter { friendship ->
        friendship.status == "pending" && friendship.addresseeId == selfId
    }
    // The "pending-" and "directory-" key prefixes keep item keys unique across sections, since
    // the friends section uses bare profile ids.
    items(pendingRequests, key = { "pending-${it.id}" }) { friendship ->
        DirectMessagesFriendCardItem(listOf(friendship), state, model)(this, 0)
    }

    item {
        Text(
            "Amigos",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
    val friends = state.socialProfiles.filter { it.id in friendIds }
    items(friends, key = { it.id }) { member ->
        DirectMessagesProfileItem(listOf(member), state, model, selfId)(this, 0)
    }

    // The hint depends on friendIds alone, so it is not shown when ids exist but none match a
    // loaded profile.
    if (friendIds.isEmpty()) {
        item { Text("Conecte usuários para iniciar mensagens.", color = OrbitaMuted) }
    }

    item {
        Text(
            "Todos os usuários",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
    // Non-friends are capped at the first 40 in socialProfiles order; with 100 non-friends, 40
    // cards are shown.
    val directory = state.socialProfiles
        .filter { it.id !in friendIds && it.id != selfId }
        .take(40)
    items(directory, key = { "directory-${it.id}" }) { member ->
        DirectoryUserCard(member, state, selfId, model)
    }
}

@Composable
private fun DirectoryUserCard(member: OrbitaProfile, state: OrbitaUiState, selfId: String, model: OrbitaViewModel) {
    val requested = state.friendships.any { it.requesterId == selfId && it.addresseeId == member.id }
    Card(colors = CardDefaults.cardColors(containerColor = OrbitaSurfaceRaised)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            UserAvatar(member, 40.dp)
            Text(member.displayName, Modifier.weight(1f).padding(start = 10.dp), fontWeight = FontWeight.Bold, maxLines = 1)
            TextButton(onClick = { model.friendAction(member.id, "add") }, enabled = !requested) { Text(if (requested) "Enviado" else "Adicionar") }
        }
    }
}

private fun requiredCallPermissions(type: String): List<String> =
    listOf(Manifest.permission.RECORD_AUDIO) + if (type == "video") listOf(Manifest.permission.CAMERA) else emptyList()

private fun onSendDirectMessage(model: OrbitaViewModel, state: MutableState<String>) {
    model.sendDirectMessage(messageDraft(state))
    // The draft is cleared only after sendDirectMessage has read its current text.
    setDraft(state, "")
}

/*
 * Shows a modal sheet that lists the outputs in a VoiceRoomState and highlights the one whose id
 * equals selectedAudioOutputId. The sheet keeps no state of its own. A tap reports the option id
 * through onSelect, and the highlight moves only after the caller updates voiceState. Closing is
 * left to onDismiss. The top-level colors are shared by every part of the sheet.
 */


// Bottom sheet that lets the user pick the audio output for a direct call,
// with one selectable row per available output.


@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DirectCallAudioOutputSheet(
    voiceState: VoiceRoomState,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // Swiping down or tapping outside only calls onDismiss, so the caller must stop composing this
    // sheet to close it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = OrbitaSurfaceRaised,
        contentColor = Color.White
    ) {
        // navigationBarsPadding keeps the last row clear of the system navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 18.dp, end = 18.dp, bottom = 22.dp)
        ) {
            Text("Selecionar saída de áudio", fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(
                "Escolha onde você quer ouvir esta chamada.",
                color = OrbitaMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 5.dp, bottom = 14.dp)
            )
            // Rows follow list order. An empty list leaves only the title and subtitle. Selection
            // is matched by id, so with selectedAudioOutputId 3 only rows whose id is 3 are
            // tinted, and an id that matches nothing tints no row.
            voiceState.audioOutputs.forEach { option ->
                val selected = option.id == voiceState.selectedAudioOutputId
                // clip comes before background so the 10% lime tint follows the 16dp rounded
                // corners. Tapping the row and tapping its radio button both send the same id.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (selected) OrbitaLime.copy(alpha = 0.10f) else Color.Transparent)
                        .clickable { onSelect(option.id) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // There is no else branch, so any new AudioOutputKind needs its own icon here
                    // before this compiles.
                    val icon = when (option.kind) {
                        AudioOutputKind.PHONE -> Icons.Default.PhoneInTalk
                        AudioOutputKind.SPEAKER -> Icons.Default.SpeakerPhone
                        AudioOutputKind.BLUETOOTH -> Icons.Default.BluetoothAudio
                        AudioOutputKind.WIRED_HEADSET, AudioOutputKind.USB -> Icons.Default.Headphones
                        AudioOutputKind.OTHER -> Icons.AutoMirrored.Filled.VolumeUp
                    }
                    // The icon has no content description, so screen readers rely on the name text
                    // below it.
                    Icon(icon, contentDescription = null, Modifier.size(26.dp), tint = if (selected) OrbitaLime else Color.White)
                    // weight(1f) gives the text the remaining width, which pushes the radio button
                    // to the row's end.
                    Column(Modifier.weight(1f).padding(start = 13.dp)) {
                        Text(option.name, fontWeight = FontWeight.Bold)
                        // A null detail drops the second line, and a long detail is cut to one
                        // line.
                        option.detail?.let { Text(it, color = OrbitaMuted, fontSize = 11.sp, maxLines = 1) }
                    }
                    RadioButton(selected = selected, onClick = { onSelect(option.id) })
                }
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/*
 * Shows a WebRTC track's frames in Compose, pairing sink attachment in the view factory with
 * removal and release in a dispose effect keyed on the same track.
 */


// WebRTC video view. It creates a renderer for a video track inside an AndroidView,
// attaches it to the track, and detaches it when the view leaves the composition.
@Composable
internal fun WebRtcVideo(track: VoiceVideoTrack, manager: VoiceRoomManager, modifier: Modifier = Modifier) {
    // A one-slot holder lets the factory hand its renderer to the dispose block, and it is renewed
    // whenever track.track changes.
    val renderer = remember(track.track) { arrayOfNulls<SurfaceViewRenderer>(1) }
    AndroidView(
        factory = { context ->
            SurfaceViewRenderer(context).apply {
                init(manager.eglContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                // Only a local camera track is mirrored.
                setMirror(track.local && track.source == "camera")
                track.track.addSink(this)
                renderer[0] = this
            }
        },
        modifier = modifier.background(Color.Black),
    )
    DisposableEffect(track.track) {
        onDispose {
            renderer[0]?.let {
                // The sink is removed before release so no frame reaches a released renderer.
                track.track.removeSink(it)
                it.release()
            }
            // Clearing the slot means a second dispose does nothing.
            renderer[0] = null
        }
    }
}

/*
 * Draws the voice-room screen with Jetpack Compose. It reads
 * state objects and sends every user action to OrbitaViewModel. VoiceChannelScreen first works out
 * whether the live call belongs to the channel being viewed. If it does not, only a join prompt is
 * drawn; if it does, the screen shows the video strip, participant cards, push-to-talk controls
 * and action buttons. Microphone, camera and screen-capture consent go through activity-result
 * launchers whose callbacks call the model only on success.
 */



/**
 * Renders the voice room for state.activeChannel. All call control goes through model; this
 * composable itself holds only the UI flags for the two sheets and the poker view.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun VoiceChannelScreen(
    state: OrbitaUiState,
    voiceState: VoiceRoomState,
    model: OrbitaViewModel,
) {
    val context = LocalContext.current
    val channel = state.activeChannel
    // True only when the voice room is in this channel and is either connected or still
    // connecting. Being connected in another channel's room leaves it false, so this screen shows
    // the join prompt with the switch label instead of the call controls.
    val activeHere = voiceState.channelId == channel?.id &&
        (voiceState.connected || voiceState.connecting)
    // Keyed on the channel id, so moving from one channel to another recreates these three flags
    // as false, and a sheet left open in the old channel does not reappear in the new one.
    var audioOutputsOpen by remember(channel?.id) { mutableStateOf(false) }
    var activitiesOpen by remember(channel?.id) { mutableStateOf(false) }
    var pokerOpen by remember(channel?.id) { mutableStateOf(false) }
    // Null when no listed output has the selected id; the header icon then falls back to the
    // generic volume icon through the null branch of its when.
    val selectedOutput =
        voiceState.audioOutputs.find { it.id == voiceState.selectedAudioOutputId }
    // The join and camera callbacks act only on a grant; a denial does nothing and shows no
    // message.
    val audioPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) model.joinVoice()
    }
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) model.toggleCamera()
    }
    // Receives the result of the system screen-capture consent; only a result that carries a data
    // Intent reaches startScreenShare, so a result without data starts nothing.
    val screenPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        result.data?.let { model.startScreenShare(it) }
    }

    // Joins right away when the microphone is already allowed, otherwise asks for it first.
    fun requestJoin() {
        // Checking first means the system dialog is not shown on every tap once the microphone is
        // granted; the launcher callback above covers the first grant.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            model.joinVoice()
        } else {
            audioPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Both the flag and activeHere must hold. If the call drops while the sheet is open, the sheet
    // disappears but the flag stays true, so the sheet comes back if the call becomes active here
    // again on the same channel.
    if (audioOutputsOpen && activeHere) {
        ModalBottomSheet(
            onDismissRequest = { audioOutputsOpen = false },
            containerColor = OrbitaSurfaceRaised,
            contentColor = Color.White,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(start = 18.dp, end = 18.dp, bottom = 22.dp),
            ) {
                Text(
                    "Selecionar saída de áudio",
                    fontWeight = FontWeight.Black,
                    fontSize = 20.sp,
                )
                Text(
                    "Escolha onde você quer ouvir a conversa desta sala.",
                    color = OrbitaMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 5.dp, bottom = 14.dp),
                )
                // One row per output reported by voiceState; the selected row gets a faint lime
                // background and a lime icon.
                voiceState.audioOutputs.forEach { output ->
                    val selected = output.id == voiceState.selectedAudioOutputId
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(
                                if (selected) OrbitaLime.copy(alpha = 0.1f)
                                else Color.Transparent,
                            )
                            .clickable {
                                // Tapping the row and tapping its radio button do the same thing:
                                // select the output, then close the sheet.
                                model.selectAudioOutput(output.id)
                                audioOutputsOpen = false
                            }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // WIRED_HEADSET and USB share the headphones icon. The header button
                        // repeats this mapping and also maps a missing selection to the volume
                        // icon.
                        Icon(
                            when (output.kind) {
                                AudioOutputKind.PHONE ->
                                    Icons.Default.PhoneInTalk
                                AudioOutputKind.SPEAKER ->
                                    Icons.Default.SpeakerPhone
                                AudioOutputKind.BLUETOOTH ->
                                    Icons.Default.BluetoothAudio
                                AudioOutputKind.WIRED_HEADSET,
                                AudioOutputKind.USB,
                                -> Icons.Default.Headphones
                                AudioOutputKind.OTHER ->
                                    Icons.AutoMirrored.Filled.VolumeUp
                            },
                            null,
                            Modifier.size(26.dp),
                            tint = if (selected) OrbitaLime else Color.White,
                        )
                        Column(
                            Modifier
                                .weight(1f)
                                .padding(start = 13.dp),
                        ) {
                            Text(
                                output.name,
                                fontWeight = FontWeight.Bold,
                            )
                            // The detail line is left out entirely when detail is null, so rows
                            // without detail are shorter.
                            output.detail?.let {
                                Text(
                                    it,
                                    color = OrbitaMuted,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                        RadioButton(
                            selected = selected,
                            onClick = {
                                model.selectAudioOutput(output.id)
                                audioOutputsOpen = false
                            },
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                }
            }
        }
    }
    // The activity sheet hands over to the poker view through onClose, which closes the sheet
    // before setting pokerOpen, so the two are never shown together.
    if (activitiesOpen && activeHere) {
        ModalBottomSheet(
            onDismissRequest = { activitiesOpen = false },
            containerColor = OrbitaSurfaceRaised,
            contentColor = Color.White,
        ) {
            VoiceActivitySheet(
                state = state,
                model = model,
                onClose = {
                    activitiesOpen = false
                    pokerOpen = true
                },
            )
        }
    }
    // The poker view needs both a session and a channel; if either is missing it is not shown,
    // even while pokerOpen is true.
    state.session?.let { session ->
        channel?.let { room ->
            if (pokerOpen && activeHere) {
                PokerScreen(
                    session = session,
                    channelId = room.id,
                    onClose = {
                        pokerOpen = false
                    },
                )
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Header row holding the call icon, the status text and, only during an active call here,
        // the audio-output picker.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(OrbitaLime.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Call,
                    null,
                    Modifier.size(27.dp),
                    tint = OrbitaLime,
                )
            }
            Column(
                Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
            ) {
                // Status text comes from voiceRoomStatusText for this channel id. It is bold and
                // white only when the call is active here, and muted otherwise.
                Text(
                    voiceRoomStatusText(voiceState, channel?.id),
                    maxLines = 2,
                    color = if (activeHere) Color.White else OrbitaMuted,
                    fontSize = 14.sp,
                    fontWeight = if (activeHere) FontWeight.Bold else FontWeight.Normal,
                )
            }
            // The output picker is shown only during an active call here. It is disabled while the
            // output list is empty, so the sheet never opens with no rows.
            if (activeHere) {
                IconButton(
                    onClick = { audioOutputsOpen = true },
                    enabled = voiceState.audioOutputs.isNotEmpty(),
                ) {
                    Icon(
                        when (selectedOutput?.kind) {
                            AudioOutputKind.PHONE ->
                                Icons.Default.PhoneInTalk
                            AudioOutputKind.SPEAKER ->
                                Icons.Default.SpeakerPhone
                            AudioOutputKind.BLUETOOTH ->
                                Icons.Default.BluetoothAudio
                            AudioOutputKind.WIRED_HEADSET,
                            AudioOutputKind.USB,
                            -> Icons.Default.Headphones
                            AudioOutputKind.OTHER,
                            null,
                            -> Icons.AutoMirrored.Filled.VolumeUp
                        },
                        contentDescription = "Selecionar saída de áudio",
                        Modifier.size(27.dp),
                        tint = OrbitaLime,
                    )
                }
            }
        }
        // Errors appear whether or not the call is active here, so they show above both the join
        // prompt and the call view.
        voiceState.error?.let {
            Text(
                it,
                color = OrbitaDanger,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        // When the call is not here, only the join prompt below is drawn.
        if (!activeHere) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier
                        .size(94.dp)
                        .clip(CircleShape)
                        .background(OrbitaLime.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.Groups,
                        null,
                        Modifier.size(46.dp),
                        tint = OrbitaLime,
                    )
                }
                Text(
                    "Entre na conversa",
                    fontWeight = FontWeight.Black,
                    fontSize = 23.sp,
                    modifier = Modifier.padding(top = 18.dp),
                )
                Text(
                    "O áudio continua ativo mesmo ao navegar por outros canais.",
                    color = OrbitaMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 7.dp),
                )
                // The button goes through requestJoin, so the microphone permission is in place
                // before joinVoice is called.
                Button(
                    onClick = ::requestJoin,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = OrbitaLime,
                    ),
                    modifier = Modifier
                        .padding(top = 22.dp)
                        .height(50.dp),
                ) {
                    Icon(Icons.Default.Call, null)
                    Spacer(Modifier.width(8.dp))
                    // Because activeHere is false at this point, connected being true means the
                    // room is connected in another channel, so the label offers to switch. For
                    // example, a call live in channel A viewed from channel B shows "MUDAR PARA
                    // ESTA SALA".
                    Text(
                        if (voiceState.connected) "MUDAR PARA ESTA SALA" else "ENTRAR NA SALA",
                        fontWeight = FontWeight.Black,
                    )
                }
            }
            // Column is an inline function, so this return leaves VoiceChannelScreen itself, and
            // nothing after the join prompt is composed.
            return
        }
        // The video strip appears only when at least one track exists. It then takes the flexible
        // height, and the participant grid below shrinks to fit its content.
        if (voiceState.videoTracks.isNotEmpty()) {
            // The renderer needs the application-wide voiceRoomManager, read from the
            // OrbitaApplication instance.
            val manager =
                (context.applicationContext as OrbitaApplication).voiceRoomManager
            LazyRow(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                contentPadding = PaddingValues(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys join the user id and the source, so a user's screen tile and camera tile
                // get different keys and each keeps its own item state as the list changes.
                items(
                    voiceState.videoTracks.size,
                    key = {
                        "${voiceState.videoTracks[it].userId}:" +
                            voiceState.videoTracks[it].source
                    },
                ) { index ->
                    val video =
                        voiceState.videoTracks[index]
                    Card(
                        Modifier
                            .width(210.dp)
                            .height(132.dp),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.Black),
                    ) {
                        Box(Modifier.fillMaxSize()) {
                            WebRtcVideo(video, manager, Modifier.fillMaxSize())
                            // Any tile whose source is SCREEN is labelled with the fixed text "Sua
                            // tela" instead of the participant's name.
                            Text(
                                if (video.source == "screen") "Sua tela"
                                else voiceState.participants.firstOrNull { it.userId == video.userId }?.displayName.orEmpty(),
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Black,
                                maxLines = 1,
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .background(Color.Black.copy(alpha = 0.55f))
                                    .padding(horizontal = 7.dp, vertical = 4.dp),
                            )
                        }
                    }
                }
            }
        }
        // Takes the remaining height only when there is no video strip. Otherwise the LazyRow
        // holds the weight and this grid only wraps its cards.
        FlowRow(
            Modifier
                .then(if (voiceState.videoTracks.isEmpty()) Modifier.weight(1f) else Modifier)
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A speaking participant gets a 2 dp lime border with the same corner radius as the
            // card.
            voiceState.participants.forEach { participant ->
                Card(
                    Modifier
                        .width(156.dp)
                        .height(142.dp)
                        .then(
                            if (participant.speaking)
                                Modifier.border(
                                    2.dp,
                                    OrbitaLime,
                                    RoundedCornerShape(18.dp),
                                )
                            else Modifier,
                        ),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = OrbitaSurfaceRaised),
                ) {
                    Column(
                        Modifier.padding(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        UserAvatar(OrbitaProfile(participant.userId, participant.displayName, null, participant.avatarUrl, null), 56.dp)
                        Text(
                            participant.displayName,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            softWrap = false,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                        Spacer(Modifier.height(4.dp))
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            if (participant.muted) {
                                Icon(Icons.Default.MicOff, null, Modifier.size(16.dp))
                                Spacer(Modifier.width(4.dp))
                            }
                            // Muted takes priority over speaking in the text, but the colour and
                            // the border follow speaking alone. A participant flagged both muted
                            // and speaking therefore shows "Conectado · Mudo" in lime, with the
                            // border.
                            Text(
                                when {
                                    participant.muted -> "Conectado · Mudo"
                                    participant.speaking -> "Falando"
                                    else -> "Conectado"
                                },
                                color = if (participant.speaking) OrbitaLime else OrbitaMuted,
                                fontSize = 10.sp,
                                maxLines = 1,
                                softWrap = false,
                            )
                        }
                    }
                }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "PUSH-TO-TALK",
                    fontWeight = FontWeight.Black,
                    fontSize = 12.sp,
                )
                Text(
                    "Segure para falar e solte para silenciar",
                    color = OrbitaMuted,
                    fontSize = 10.sp,
                )
            }
            // The switch only informs the model; the hold area below appears once the state comes
            // back with pushToTalk true.
            Switch(
                state.pushToTalk,
                onCheckedChange = { model.setPushToTalk(it) },
            )
        }
        if (state.pushToTalk) {
            // The tint and the text read voiceState.muted, so they show what the model reports
            // rather than the raw touch. pointerInput is keyed on Unit, so the gesture loop is not
            // restarted on recomposition.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        OrbitaLime.copy(
                            alpha = if (voiceState.muted) 0.12f else 0.28f,
                        ),
                    )
                    .border(1.dp, OrbitaLime, RoundedCornerShape(16.dp))
                    .pointerInput(Unit) {
                        // Runs once per gesture. The first touch sets pressed to true, then events
                        // are read until no pointer remains down, and only then is pressed set to
                        // false. With two fingers down, the microphone stays open until the last
                        // one lifts.
                        awaitEachGesture {
                            awaitFirstDown()
                            model.setPushToTalkPressed(true)
                            do {
                                val event = awaitPointerEvent()
                            } while (
                                event.changes.any { it.pressed }
                            )
                            model.setPushToTalkPressed(false)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (voiceState.muted) "SEGURE PARA FALAR" else "FALANDO...",
                    color = OrbitaLime,
                    fontWeight = FontWeight.Black,
                )
            }
        }
        FlowRow(
            Modifier.padding(top = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Disabled while push-to-talk is on, which leaves the hold area as the only control
            // shown that changes the microphone.
            OutlinedButton(
                { model.toggleVoiceMute() },
                Modifier.height(52.dp),
                enabled = !state.pushToTalk,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        if (voiceState.muted) Icons.Default.MicOff else Icons.Default.Mic,
                        null,
                    )
                    Text(
                        if (voiceState.muted) "Ligar" else "Mudo",
                        fontSize = 9.sp,
                    )
                }
            }
            OutlinedButton(
                {
                    // Same check-then-request pattern as requestJoin; after a grant, the camera
                    // launcher's callback toggles the camera.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        model.toggleCamera()
                    } else {
                        cameraPermission.launch(Manifest.permission.CAMERA)
                    }
                },
                Modifier.height(52.dp),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Videocam, null)
                    // The label reads "Câmera" while the camera is open and "Vídeo" otherwise.
                    Text(
                        if (voiceState.cameraOn) "Câmera" else "Vídeo",
                        fontSize = 9.sp,
                    )
                }
            }
            OutlinedButton(
                {
                    // When not sharing, the button starts the system consent flow through
                    // MediaProjectionManager and the screenPermission callback completes it. With
                    // sharing on, it stops sharing directly.
                    voiceChannelScreenToggleScreen(voiceState, model, context, screenPermission)
                },
                Modifier.height(52.dp),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.PresentToAll, null)
                    Text(
                        if (!voiceState.sharingScreen) "Tela" else "Parar",
                        fontSize = 9.sp,
                    )
                }
            }
            OutlinedButton(
                {
                    // This only sets the flag; the sheet itself shows only while the call is
                    // active here.
                    activitiesOpen = true
                },
                Modifier.height(52.dp),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.EmojiEmotions, null)
                    // The label depends on the community's Orbita Plus flag.
                    Text(
                        if (state.orbitaPlusActive) "Poker" else "Atividades",
                        fontSize = 9.sp,
                    )
                }
            }
            // Leaving goes straight to the model with no confirmation step.
            Button(
                { model.leaveVoice() },
                Modifier.height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = OrbitaDanger),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.CallEnd, null)
                    Text("Sair", fontSize = 9.sp)
                }
            }
        }
    }
}

/*
 * Helpers and Compose screens for a community's voice channel and member list. Three getter/setter
 * pairs read and write Boolean `MutableState` values. Join, camera and screen-share actions are
 * gated on a runtime permission or on the system capture-consent prompt, and each hands off to a
 * launcher when it cannot act at once. The activity sheet builds one lazy list whose items depend
 * on whether an activity session exists. The members screen sorts members by role, then by name,
 * before listing them.
 */


/**
 * Each pair here, and the two pairs below, reads and writes the same `MutableState`, so a setter's
 * write is seen by the next read and triggers recomposition of readers.
 */
private fun voiceChannelScreenLambda205(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun voiceChannelScreenLambda206(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun voiceChannelScreenLambda208(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun voiceChannelScreenLambda209(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun voiceChannelScreenLambda211(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun voiceChannelScreenLambda212(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Joins right away only if `RECORD_AUDIO` is already granted; otherwise it only launches the
 * permission request, and joining after a grant is left to whoever handles the launcher's Boolean
 * result.
 */
private fun voiceChannelScreenRequestJoin(context: Context, model: OrbitaViewModel, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    if (granted) {
        model.joinVoice()
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Same gate as joining, but for `CAMERA`: a denied or not-yet-asked permission launches the
 * request instead of toggling.
 */
fun voiceChannelScreenToggleCamera(context: Context, model: OrbitaViewModel, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    if (granted) {
        model.toggleCamera()
    } else {
        launcher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * While already sharing, this stops and returns without prompting; otherwise it launches the
 * system screen-capture consent intent, whose `ActivityResult` comes back through the launcher.
 */
fun voiceChannelScreenToggleScreen(state: VoiceRoomState, model: OrbitaViewModel, context: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    if (state.sharingScreen) {
        model.stopScreenShare()
        return
    }
    val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    launcher.launch(manager.createScreenCaptureIntent())
}

@Composable
private fun VoiceActivitySheet(state: OrbitaUiState, model: OrbitaViewModel, onClose: () -> Unit) {
    val session: OrbitaActivitySession? = state.activitySession
    val userId: String? = state.session?.userId
    val member: OrbitaActivityParticipant? = state.activityParticipants.firstOrNull { it.userId == userId }
    // `associate` keeps the last entry when two members share a profile id, so a duplicate id maps
    // to the later display name.
    val names: Map<String, String> = state.members.associate { it.profile.id to it.profile.displayName }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 18.dp, top = 0.dp, end = 18.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        item { voiceActivitySheetTitle(session) }
        item { voiceActivitySheetPokerButton(onClose) }
        // With no session only the pick/idle items show; with one, the session detail items
        // replace them, so the list never holds both sets.
        if (session == null) {
            item { voiceActivitySheetCard(model, state) }
            item { voiceActivitySheetIdleItem() }
        } else {
            item { voiceActivitySheetRound(session, names) }
            item { voiceActivitySheetRow(userId, session, member, state, model) }
            item { voiceActivitySheetActions(member, model, state, session, userId) }
            item { voiceActivitySheetNotice(state) }
        }
    }
}

@Composable
fun MembersScreen(state: OrbitaUiState) {
    // Lower rank sorts first; any role not listed, compared in lowercase, gets rank 4 and falls
    // after "member". For example, "Admin" ranks 1 and "guest" ranks 4, and equal ranks fall back
    // to the lowercase display name.
    val roleRank: Map<String, Int> = mapOf("owner" to 0, "admin" to 1, "moderator" to 2, "member" to 3)
    val members: List<ServerMember> = state.members.sortedWith(compareBy<ServerMember> { roleRank[it.role.lowercase(Locale.ROOT)] ?: 4 }.thenBy { it.profile.displayName.lowercase(Locale.ROOT) })
    // The empty state appears only once loading has finished; while loading with no members, the
    // list renders with just its header.
    if (members.isEmpty() && !state.loading) {
        EmptyState(Icons.Filled.Groups, "Nenhum membro visível", "As permissões desta comunidade não retornaram membros.")
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        item { MemberCountLabel(members)(this) }
        // Profile ids must be unique here, because `LazyColumn` rejects duplicate item keys.
        items(members.size, key = { members[it].profile.id }) { index -> membersItem(members, index) }
    }
}

@Composable
private fun membersItem(members: List<ServerMember>, index: Int) {
    val member = members[index]
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(OrbitaSurfaceRaised).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(member.profile, 42.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(member.profile.displayName, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(member.role.uppercase(), color = OrbitaMuted, fontSize = 11.sp)
        }
    }
}

/*
 * Renders two list screens from the shared OrbitaUiState and hands the OrbitaViewModel down to
 * each row. Each screen either returns early with an EmptyState or shows a LazyColumn: a heading
 * item, then one row per entry.
 */


// Events and notifications screens: each shows an empty state or a lazy list.
@Composable
private fun EventsScreen(state: OrbitaUiState, model: OrbitaViewModel) {
    // The empty state shows only when nothing is loading, so an empty list during a load shows
    // just the heading.
    if (state.events.isEmpty() && !state.loading) {
        EmptyState(Icons.Default.CalendarMonth, "Nenhum evento programado", "Os próximos eventos da comunidade aparecerão aqui.")
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text("Próximos compromissos", color = Ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold) }
        // Rows are keyed by id so each row keeps its state when the list changes; duplicate ids
        // make LazyColumn throw.
        items(state.events, key = { it.id }) { EventsItemsContent(listOf(it), state, model)(this, 0) }
    }
}

@Composable
private fun NotificationsScreen(state: OrbitaUiState, model: OrbitaViewModel) {
    // Loading is not checked here, so an empty list always shows the empty state, even during a
    // load.
    if (state.notifications.isEmpty()) {
        EmptyState(Icons.Default.NotificationsNone, "Tudo em dia", "Mensagens, mencoes e respostas importantes aparecerao aqui.")
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        item { Text("Atualizações recentes", color = Ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold) }
        // Notification rows get only the model, not the whole state.
        items(state.notifications, key = { it.id }) { notificationItem(it, model) }
    }
}

@Composable
private fun notificationItem(notification: OrbitaNotification, model: OrbitaViewModel) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(OrbitaSurfaceRaised).clickable { model.openNotification(notification) }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(notification.actor, 38.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text("${notification.actor?.displayName ?: "Alguém"} ${if (notification.type == "mention") "mencionou você" else "movimentou a comunidade"}", fontWeight = if (notification.read) FontWeight.Normal else FontWeight.Bold)
            Text(formatEventDate(notification.createdAt), color = OrbitaMuted, fontSize = 11.sp)
        }
        if (!notification.read) Box(Modifier.size(8.dp).clip(CircleShape).background(OrbitaLime))
    }
}

/*
 * Compose building blocks for the community app: a shared palette, a centered empty-state
 * placeholder, an event-date formatter, a profile editing screen and a tappable item row.
 * ProfileScreen reads account and profile data from OrbitaUiState and sends saves and logout to
 * OrbitaViewModel. The typed name and headline stay local drafts until Save is pressed. The other
 * pieces are stateless and take their content as parameters.
 */





/**
 * Fills the available space and centers a round badge, a bold title and a muted body below it; the
 * body is cut to three lines so long text cannot push the layout.
 */
@Composable
internal fun EmptyState(icon: ImageVector, title: String, body: String) {
  Column(
    Modifier.fillMaxSize().padding(30.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Box(
      Modifier
        .size(86.dp)
        .clip(CircleShape)
        .background(OrbitaLime.copy(alpha = 0.12f)),
      contentAlignment = Alignment.Center
    ) {
      // A null content description marks the icon as decorative for accessibility services.
      Icon(icon, null, Modifier.size(42.dp), tint = OrbitaLime)
    }
    Text(title, modifier = Modifier.padding(top = 18.dp), fontSize = 22.sp, fontWeight = FontWeight.Black)
    Text(
      body,
      modifier = Modifier.padding(top = 7.dp),
      color = OrbitaMuted,
      fontSize = 13.sp,
      maxLines = 3
    )
  }
}

/**
 * Parses an ISO-8601 instant, moves it into the device time zone and formats it with Brazilian
 * Portuguese weekday and month abbreviations and 24-hour time, then uppercases the result. Any
 * failure, such as a string without a zone offset, is caught by runCatching, and the raw input is
 * returned unchanged.
 */
internal fun formatEventDate(raw: String): String = runCatching {
  Instant.parse(raw).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("EEE, dd 'de' MMM • HH:mm", Locale.forLanguageTag("pt-BR"))).uppercase()
}.getOrDefault(raw)

private fun formatMessageTime(raw: String): String = runCatching {
  Instant.parse(raw).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
}.getOrDefault(raw)

@Composable
private fun ProfileScreen(state: OrbitaUiState, model: OrbitaViewModel) {
  // The draft is keyed on profile id and stored name, so it resets when another profile loads or
  // the saved name changes; otherwise typed text survives recomposition. A null profile gives an
  // empty field.
  val name = remember(state.profile?.id, state.profile?.displayName) { mutableStateOf(state.profile?.displayName.orEmpty()) }
  val headline = remember(state.profile?.id, state.profile?.headline) { mutableStateOf(state.profile?.headline.orEmpty()) }
  // imePadding keeps the text fields above the on-screen keyboard.
  LazyColumn(Modifier.fillMaxSize().imePadding(), contentPadding = PaddingValues(20.dp, 18.dp)) {
    item {
      Column {
        Text("Meu perfil", Modifier.padding(bottom = 18.dp), fontSize = 28.sp, fontWeight = FontWeight.Black)
        with(ProfileItemContent(name, headline, state, model)) { Content() }
      }
    }
  }
}

/**
 * The whole row calls onClick. The leading square is filled with color and shows a check only when
 * complete, and is a faint white otherwise. A null or blank subtitle is left out entirely.
 */
@Composable
internal fun OwnedItemRow(title: String, subtitle: String?, complete: Boolean, color: Color = OrbitaLime, onClick: () -> Unit) {
  Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = OrbitaSurfaceRaised)) {
    // clickable comes before padding, so the touch area and ripple also cover the padded edges.
    Row(Modifier.clickable(onClick = onClick).padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      Box(
        Modifier
          .size(22.dp)
          .clip(RoundedCornerShape(6.dp))
          .background(if (complete) color else Color.White.copy(alpha = .06f)),
        contentAlignment = Alignment.Center
      ) {
        if (complete) Icon(Icons.Rounded.Check, null, Modifier.size(14.dp), tint = Color.Black)
      }
      Column(Modifier.weight(1f)) {
        Text(title, fontWeight = FontWeight.Black)
        if (!subtitle.isNullOrBlank()) {
          Text(
            subtitle,
            color = OrbitaMuted,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
          )
        }
      }
      Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(18.dp), OrbitaMuted)
    }
  }
}

/*
 * Turns colour strings into Compose colours, falling back to the community accent when parsing
 * fails, and wraps reads and writes of Compose state in small named helpers. Reads return the
 * holder's current value; setters replace the held string outright.
 */


// Default community accent colour, a colour parser that falls back to that accent, the small
// state readers used by the root screen and the legal terms gate, and the text setters passed
// to the auth, chat, direct message and profile inputs.

/**
 * AndroidColor.parseColor throws on malformed or unknown input, so runCatching maps any failure,
 * including an empty string, to OrbitaLime; "#FF0000" yields opaque red.
 */
fun parseOrbitaColor(value: String): Color = runCatching {
    Color(AndroidColor.parseColor(value))
}.getOrDefault(OrbitaLime)

private fun orbitaUiStateValue(state: State<OrbitaUiState>): OrbitaUiState = state.value

private fun voiceRoomStateValue(state: State<VoiceRoomState>): VoiceRoomState = state.value

/**
 * Writing to a MutableState makes composables that read it recompose with the new text.
 */
fun MutableState<String>.authScreenSetText11(value: String) {
    this.value = value
}

fun MutableState<String>.authScreenSetText14(value: String) {
    this.value = value
}

fun MutableState<String>.authScreenSetText17(value: String) {
    this.value = value
}

fun MutableState<String>.authScreenSetText20(value: String) {
    this.value = value
}

fun MutableState<String>.chatScreenSetText(value: String) {
    this.value = value
}

/**
 * Private, so only code in this file can use these setters.
 */
private fun MutableState<String>.directMessagesSetText116(value: String) {
    this.value = value
}

private fun MutableState<String>.directMessagesSetText119(value: String) {
    this.value = value
}

/**
 * Read during composition, this subscribes the caller to later changes of the flag.
 */
fun State<Boolean>.legalTermsGateAccepted(): Boolean {
    return value
}

fun MutableState<String>.profileScreenSetText287(value: String) {
    this.value = value
}

fun MutableState<String>.profileScreenSetText290(value: String) {
    this.value = value
}
