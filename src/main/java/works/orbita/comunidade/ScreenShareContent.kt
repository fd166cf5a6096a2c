/*
 * Draws the body of a screen-share button: an icon, a gap and a fixed caption. Only
 * voiceState.sharingScreen is read here, and tapping is handled by a separate action.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.StopScreenShare
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class ScreenShareContent(
    private val voiceState: VoiceRoomState,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // While sharing is on, the stop-sharing icon appears; otherwise the start icon does.
        Icon(
            if (voiceState.sharingScreen) Icons.Default.StopScreenShare else Icons.Default.ScreenShare,
            null,
        )
        Spacer(Modifier.width(7.dp))
        Text("TELA", fontWeight = FontWeight.Bold)
    }
}
