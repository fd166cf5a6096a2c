/*
 * Renders the room-activity labels: a button body whose icon tint and caption depend on whether a
 * session is running, plus lazy-list items for an activity sheet's title, poker launcher, idle
 * line and notice. Each piece draws only from the state, session or callback passed to it, keeping
 * no state of its own.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ActivityContent(
    private val state: OrbitaUiState,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // Lime tint marks a running session; with no session the icon stays white.
        Icon(Icons.Default.SportsEsports, null, tint = if (state.activitySession != null) OrbitaLime else Color.White)
        Spacer(Modifier.width(7.dp))
        // The same null check picks the caption, so icon and text always agree.
        Text(if (state.activitySession == null) "ATIVIDADES" else "EM JOGO", fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun LazyItemScope.voiceActivitySheetTitle(session: OrbitaActivitySession?) {
    Text(if (session == null) "ATIVIDADES DA SALA" else "EM JOGO", fontSize = 18.sp, fontWeight = FontWeight.Black)
}

@Composable
internal fun LazyItemScope.voiceActivitySheetPokerButton(onPoker: () -> Unit) {
    OutlinedButton(onClick = onPoker, modifier = Modifier.fillMaxWidth()) { Text("ABRIR POKER ORBITAL", fontWeight = FontWeight.Bold) }
}

@Composable
internal fun LazyItemScope.voiceActivitySheetIdleItem() {
    Text("Nenhuma partida nesta sala.", color = OrbitaMuted, fontSize = 12.sp)
}

@Composable
internal fun LazyItemScope.voiceActivitySheetNotice(state: OrbitaUiState) {
    // With no notice nothing is emitted, and the item takes no space.
    state.notice?.let { Text(it, color = Color(0xFFFFBCC5), fontSize = 12.sp) }
}
