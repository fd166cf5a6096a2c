/*
 * Renders the action buttons for a voice activity session. The internal sheet entry lays them out
 * in a centered FlowRow and passes a null user id on as an empty string. The private composable
 * picks join or leave based on whether a participant exists, and adds restart and end only for the
 * host. Every button calls a view model method and is disabled while the state reports the
 * activity as busy.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.VoiceActivityActions(participant: OrbitaActivityParticipant?, model: OrbitaViewModel, state: OrbitaUiState, activity: OrbitaActivitySession, currentUserId: String) {
    // A null participant means the user has not joined, so Entrar is shown; otherwise Sair is
    // shown.
    if (participant == null) {
        Button(onClick = model::joinActivity, enabled = !state.activityBusy, colors = ButtonDefaults.buttonColors(containerColor = OrbitaLime)) { Text("Entrar") }
    } else {
        OutlinedButton(onClick = model::leaveActivity, enabled = !state.activityBusy) { Text("Sair") }
    }
    // Host-only controls
    if (activity.hostUserId == currentUserId) {
        OutlinedButton(onClick = model::restartActivity, enabled = !state.activityBusy) { Text("Reiniciar") }
        TextButton(onClick = model::endActivity, enabled = !state.activityBusy) { Text("Encerrar", color = Color(0xFFFB7185)) }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.voiceActivitySheetActions(member: OrbitaActivityParticipant?, model: OrbitaViewModel, state: OrbitaUiState, session: OrbitaActivitySession, userId: String?) {
    // FlowRow moves buttons onto a new line when they don't fit, keeping 8 dp gaps.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) { VoiceActivityActions(member, model, state, session, userId.orEmpty()) }
}
