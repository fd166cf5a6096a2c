/*
 * Shows a modal sheet that lists the outputs in a VoiceRoomState and highlights the one whose id
 * equals selectedAudioOutputId. The sheet keeps no state of its own. A tap reports the option id
 * through onSelect, and the highlight moves only after the caller updates voiceState. Closing is
 * left to onDismiss. The top-level colors are shared by every part of the sheet.
 */
package works.orbita.comunidade

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BluetoothAudio
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.SpeakerPhone
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bottom sheet that lets the user pick the audio output for a direct call,
// with one selectable row per available output.

val OrbitaLime = Color(0xFFB9FF35)
val OrbitaSurfaceRaised = Color(0xFF191D27)
/**
 * Secondary text color, used for the subtitle and for each option's detail line.
 */
val OrbitaMuted = Color(0xFF929AAD)

@Composable
private fun DirectCallAudioOutputSheet(
    voiceState: VoiceRoomState,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // Swiping down or tapping outside only calls onDismiss, so the caller must stop composing this
    // sheet to close it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = OrbitaSurfaceRaised,
        contentColor = Color.White
    ) {
        // navigationBarsPadding keeps the last row clear of the system navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 18.dp, end = 18.dp, bottom = 22.dp)
        ) {
            Text("Selecionar saída de áudio", fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(
                "Escolha onde você quer ouvir esta chamada.",
                color = OrbitaMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 5.dp, bottom = 14.dp)
            )
            // Rows follow list order. An empty list leaves only the title and subtitle. Selection
            // is matched by id, so with selectedAudioOutputId 3 only rows whose id is 3 are
            // tinted, and an id that matches nothing tints no row.
            voiceState.audioOutputs.forEach { option ->
                val selected = option.id == voiceState.selectedAudioOutputId
                // clip comes before background so the 10% lime tint follows the 16dp rounded
                // corners. Tapping the row and tapping its radio button both send the same id.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (selected) OrbitaLime.copy(alpha = 0.10f) else Color.Transparent)
                        .clickable { onSelect(option.id) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // There is no else branch, so any new AudioOutputKind needs its own icon here
                    // before this compiles.
                    val icon = when (option.kind) {
                        AudioOutputKind.PHONE -> Icons.Default.PhoneInTalk
                        AudioOutputKind.SPEAKER -> Icons.Default.SpeakerPhone
                        AudioOutputKind.BLUETOOTH -> Icons.Default.BluetoothAudio
                        AudioOutputKind.WIRED_HEADSET, AudioOutputKind.USB -> Icons.Default.Headphones
                        AudioOutputKind.OTHER -> Icons.AutoMirrored.Filled.VolumeUp
                    }
                    // The icon has no content description, so screen readers rely on the name text
                    // below it.
                    Icon(icon, contentDescription = null, Modifier.size(26.dp), tint = if (selected) OrbitaLime else Color.White)
                    // weight(1f) gives the text the remaining width, which pushes the radio button
                    // to the row's end.
                    Column(Modifier.weight(1f).padding(start = 13.dp)) {
                        Text(option.name, fontWeight = FontWeight.Bold)
                        // A null detail drops the second line, and a long detail is cut to one
                        // line.
                        option.detail?.let { Text(it, color = OrbitaMuted, fontSize = 11.sp, maxLines = 1) }
                    }
                    RadioButton(selected = selected, onClick = { onSelect(option.id) })
                }
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}
