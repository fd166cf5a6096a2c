/*
 * Renders two list screens from the shared OrbitaUiState and hands the OrbitaViewModel down to
 * each row. Each screen either returns early with an EmptyState or shows a LazyColumn: a heading
 * item, then one row per entry.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
        items(state.events, key = { it.id }) { eventItem(it, state, model) }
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
