/*
 * Draws the body of a camera toggle button: an icon showing whether the camera is on, a small gap,
 * then a fixed caption. It only reads voiceState.cameraOn, so what a tap does is defined
 * elsewhere.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class CameraToggleContent(
    private val voiceState: VoiceRoomState,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // Shows the crossed-out camera while cameraOn is false.
        Icon(
            if (voiceState.cameraOn) Icons.Default.Videocam else Icons.Default.VideocamOff,
            null,
        )
        Spacer(Modifier.width(7.dp))
        Text("CÂMERA", fontWeight = FontWeight.Bold)
    }
}
