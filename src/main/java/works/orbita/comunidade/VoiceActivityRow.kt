/*
 * Draws a three-by-three tic-tac-toe board for a voice activity session, with one outlined button
 * per cell. The internal sheet entry forwards to the private composable and passes a null user id
 * as an empty string. That composable finds the user's mark from the session's player ids. It
 * enables a cell only when the user may move there and sends the cell index to the view model on
 * click.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.VoiceActivityRow(currentUserId: String, activity: OrbitaActivitySession, participant: OrbitaActivityParticipant?, state: OrbitaUiState, model: OrbitaViewModel) {
    // The user plays X when they match playerX, O when they match playerO, and has no mark
    // otherwise; playerX is checked first.
    val role = if (currentUserId == activity.state.playerX) "X" else if (currentUserId == activity.state.playerO) "O" else null
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        repeat(3) { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Cells map to board indices row by row: row 2, column 1 gives 2 * 3 + 1 = 7.
                repeat(3) { column ->
                    val index = row * 3 + column
                    // An index past the end of the board reads as an empty mark instead of
                    // throwing.
                    val mark = activity.state.board.getOrElse(index) { "" }
                    // A cell is playable only when the user has joined, it is their turn, nobody
                    // has won, the cell is empty and the activity isn't busy.
                    val enabled = participant != null && role == activity.state.turn && activity.state.winner == null && mark.isBlank() && !state.activityBusy
                    OutlinedButton(onClick = { model.moveActivity(index) }, enabled = enabled, shape = RoundedCornerShape(16.dp), modifier = Modifier.size(78.dp), contentPadding = PaddingValues(0.dp)) {
                        Text(
                            mark.ifBlank { "·" },
                            color = if (mark == "X") OrbitaLime else Color.White,
                            fontSize = 32.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun LazyItemScope.voiceActivitySheetRow(userId: String?, session: OrbitaActivitySession, member: OrbitaActivityParticipant?, state: OrbitaUiState, model: OrbitaViewModel) {
    VoiceActivityRow(userId.orEmpty(), session, member, state, model)
}
