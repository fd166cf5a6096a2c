/*
 * Shows the header of a two-player round: the round number, a status line, and which player holds
 * X and which holds O. The entry point wraps the session and an id-to-name map in a private holder
 * and renders its content as a centered column.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class VoiceActivityRoundItem(
    private val activity: OrbitaActivitySession,
    private val profileNames: Map<String, String>
) {
    @Composable
    fun LazyItemScope.Content() {
        // A seat with no player id, or with an id missing from the map, shows a placeholder label
        // instead of the raw id.
        val nameX = activity.state.playerX?.let { profileNames[it] } ?: "Aguardando"
        val nameO = activity.state.playerO?.let { profileNames[it] } ?: "Vaga livre"
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("RODADA ${activity.state.round}", color = OrbitaMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            val label = when(activity.state.winner) {
                "X" -> "$nameX venceu"
                "O" -> "$nameO venceu"
                "draw" -> "Deu velha"
                else -> if(activity.state.turn == "X") "Vez de $nameX" else "Vez de $nameO"
            }
            Text(label, fontSize = 18.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 3.dp))
            Text("X · $nameX    O · $nameO", color = OrbitaMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 5.dp))
        }
    }
}

@Composable
internal fun LazyItemScope.voiceActivitySheetRound(session: OrbitaActivitySession, names: Map<String, String>) {
    with(VoiceActivityRoundItem(session, names)) { Content() }
}
