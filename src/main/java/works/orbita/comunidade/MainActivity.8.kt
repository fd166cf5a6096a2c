/*
 * Renders the direct-messaging screen in Compose. With no conversation open it lists accepted
 * friends, and once a friend is picked it shows a header with voice and video call buttons above
 * either the in-call surface or the two-way message thread with a composer. Friend ids come from
 * the session user and the friendship list. Every action goes through the view model: selecting a
 * user, creating a call and sending a message. Creating a call first checks runtime permissions;
 * if any is missing, the call type waits in state until the permission callback either creates the
 * call or clears it.
 */
package works.orbita.comunidade

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * Colour of the divider drawn under the conversation header.
 */
private val OrbitaBorder = Color(0xFF292E3A)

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
                model.createDirectCall(target.id, requireNotNull(pendingCallType))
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
            model.createDirectCall(profile.id, type)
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
            contentPadding = androidx.compose.foundation.layout.PaddingValues(14.dp),
        ) {
            // The spinner is the first item while loading, above any friends already loaded.
            if (state.loading) item { CircularProgressIndicator() }
            // Shows only profiles whose id is in friendIds, sorted by display name. Keys by id
            // keep each row's identity stable when the list changes.
            items(state.socialProfiles.filter { it.id in friendIds }.sortedBy { it.displayName }, key = { it.id }) { profile ->
                Card(
                    Modifier.fillMaxWidth().clickable { model.selectDirectUser(profile.id) },
                    RoundedCornerShape(12.dp),
                ) { Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) { 
                    UserAvatar(profile, 42.dp)
                    Column(Modifier.weight(1f).padding(start = 10.dp)) { Text(profile.displayName, fontWeight = FontWeight.Bold); Text("@${profile.username}", color = OrbitaMuted, fontSize = 12.sp) }
                } }
            }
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
            NativeCallSurface(state = state, voiceRoomState = voiceRoomState, model = model, modifier = Modifier.weight(1f))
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
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp)) {
                items(messages.size, key = { messages[it].id }) { index ->
                    val message = messages[index]
                    // Own messages sit at the end with a tinted primary background; the other
                    // user's sit at the start on dark grey.
                    val mine = message.senderId == currentUserId
                    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                        Surface(color = if (mine) OrbitaPrimary.copy(alpha = .18f) else Color(0xFF30302D), shape = RoundedCornerShape(16.dp)) {
                            Text(message.body, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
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
