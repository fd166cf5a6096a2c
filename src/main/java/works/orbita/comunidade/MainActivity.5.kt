/*
 * Renders one channel's chat: an optional topic banner, then either a welcome panel for an empty
 * channel or the message list, a mention-suggestion card, and the message composer. The draft text
 * is local Compose state. Mention suggestions are recomputed from that draft on every
 * recomposition and filtered from state.members. Choosing a suggestion rewrites only the draft's
 * last word. Sending goes through OrbitaViewModel.sendMessage, and the draft is cleared only when
 * the returned result succeeds.
 */
package works.orbita.comunidade

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared palette for this screen: lime is the accent for icons, avatars and the send button, and
 * the muted grey is used for secondary text.
 */
private val OrbitaLime = Color(0xFFB9FF35)
private val OrbitaSurface = Color(0xFF11141C)
private val OrbitaSurfaceRaised = Color(0xFF191D27)
private val OrbitaMuted = Color(0xFF929AAD)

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
                    val compact = previous != null && previous.author.id == message.author.id &&
                        message.createdAt - previous.createdAt < 5 * 60 * 1000
                    // The parent is searched only among the messages in state. If it is not there,
                    // no reply preview row is drawn.
                    val replyParent = message.replyToId?.let { replyId ->
                        state.messages.firstOrNull { it.id == replyId }
                    }
                    Column {
                        replyParent?.let { parent ->
                            Row(
                                Modifier.padding(start = 56.dp, bottom = 2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text("↳", color = OrbitaMuted)
                                Spacer(Modifier.width(6.dp))
                                Box(Modifier.size(16.dp).clip(CircleShape).background(Color(0xFF1E1C29)), contentAlignment = Alignment.Center) {
                                    // The first character of the author's name serves as a tiny
                                    // avatar. An empty name shows nothing.
                                    Text(parent.author.displayName.take(1), color = OrbitaLime, fontSize = 8.sp)
                                }
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    parent.author.displayName,
                                    color = Color(0xFFB8B5C8),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Spacer(Modifier.width(4.dp))
                                // The parent's text is cut to 48 characters and one line, so long
                                // replies don't push the message down.
                                Text(parent.content.take(48), color = OrbitaMuted, fontSize = 11.sp, maxLines = 1)
                            }
                        }
                        MessageRow(message, compact)
                    }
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
                                // Spaces are removed so the mention stays a single token. The
                                // trailing space starts a new, empty token, which closes the
                                // suggestion card. Example: "oi @an" with member "Ana Paula"
                                // becomes "oi @AnaPaula ".
                                val replacement = "@${member.profile.displayName.replace(" ", "")} "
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
