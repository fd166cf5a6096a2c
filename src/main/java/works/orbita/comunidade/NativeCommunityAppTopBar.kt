/*
 * Draws the app's top bar as an object that callers invoke like any composable lambda, built from
 * the UI state, a coroutine scope, the drawer state and the view model. The title and the
 * invitation action always show. The other action icons depend on whether state.destination is
 * Chat. Each button either calls a view model method or, for the menu, opens the drawer in the
 * given scope, so the bar keeps no state of its own.
 */
package works.orbita.comunidade

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.ExperimentalMaterial3Api

internal class NativeCommunityAppTopBar(
    private val state: OrbitaUiState,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val model: OrbitaViewModel,
) : @Composable () -> Unit
{
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke()
    {
        TopAppBar(
            title = { NativeCommunityAppTitle(state) },
            navigationIcon = {
                IconButton(
                    onClick = remember(scope, drawer) {
                        {
                            // DrawerState.open suspends while the drawer animates, so it must run
                            // inside a coroutine launched in the supplied scope rather than
                            // directly in the click handler.
                            scope.launch { drawer.open() }
                        }
                    }
                ) {
                    Icon(Icons.Rounded.Menu, contentDescription = "Abrir menu")
                }
            },
            actions = {
                CommunityInvitationAction(state, model)
                if (state.destination == AppDestination.Chat) {
                    // Remembering the method reference with model as the key keeps the onClick
                    // identity stable across recompositions.
                    IconButton(onClick = remember(model) { model::openDirectMessages }) {
                        Icon(Icons.Rounded.ChatBubble, contentDescription = "Mensagens privadas")
                    }
                    // TopStart places the bell button at the start of the Box, and the badge below
                    // overrides this with TopEnd so it overlaps the button's corner.
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(onClick = remember(model) { model::openNotifications }) {
                            Icon(Icons.Rounded.NotificationsNone, contentDescription = "Notificações")
                        }
                        // Only unread notifications are counted, and the count is recomputed on
                        // every recomposition. For example, 3 unread out of 5 shows "3", and 0
                        // unread shows no badge.
                        val unread = state.notifications.count { !it.read }
                        if (unread > 0) {
                            Box(
                                modifier = Modifier
                                    .size(18.dp)
                                    .clip(CircleShape)
                                    .background(OrbitaDanger)
                                    .align(Alignment.TopEnd),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = unread.coerceAtMost(99).toString(),
                                    color = Color.White,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Black
                                )
                            }
                        }
                    }
                    IconButton(onClick = remember(model) { model::openEvents }) {
                        Icon(Icons.Rounded.Event, contentDescription = "Eventos")
                    }
                    IconButton(onClick = remember(model) { model::openMembers }) {
                        Icon(Icons.Rounded.Groups, contentDescription = "Membros e cargos")
                    }
                } else {
                    // When the destination is not Chat, the only button after the invitation
                    // action is this one, which switches to the chat destination.
                    IconButton(onClick = remember(model) { model::openChat }) {
                        Icon(Icons.Rounded.Forum, contentDescription = "Conversar")
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = OrbitaBackground)
        )
    }
}
