/*
 * Renders the card that lets a user start a shared two-player activity from a lazy list. The
 * public entry point wraps the view model and UI state in a private holder and calls its
 * composable content, which shows a title, a tagline, a description and a start button. Pressing
 * the button calls the view model's launchActivity. While the state's activityBusy flag is set,
 * the button is disabled and shows a spinner instead of the game icon.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the view model and a state snapshot. A new instance is built on every call of the entry
 * point, so it keeps nothing between recompositions.
 */
private class VoiceActivityCardItem(
    private val model: OrbitaViewModel,
    private val state: OrbitaUiState
) {
    @Composable
    fun LazyItemScope.Content() {
        // Caches the bound function reference, keyed on the view model, so the button gets the
        // same onClick object across recompositions until a different model is passed.
        val onStart = remember(model) { model::launchActivity }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = OrbitaSurface)
        ) {
            Column(Modifier.fillMaxWidth().padding(18.dp)) {
                Text("VELHA ORBITAL", fontSize = 21.sp, fontWeight = FontWeight.Black)
                Text(
                    "Três sinais fecham a órbita.",
                    color = OrbitaLime,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 3.dp)
                )
                Text(
                    "Abra uma partida compartilhada para duas pessoas. Todos na sala podem acompanhar em tempo real enquanto o áudio continua ativo.",
                    color = OrbitaMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 10.dp)
                )
                // Disabling on activityBusy stops further launch requests for as long as the flag
                // stays set.
                Button(
                    onClick = onStart,
                    enabled = !state.activityBusy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp)
                        .height(50.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = OrbitaLime)
                ) {
                    // Only one of the spinner or the icon is shown, always ahead of the spacer and
                    // the label.
                    if(state.activityBusy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Icon(Icons.Default.SportsEsports, null)
                    Spacer(Modifier.width(8.dp))
                    Text("INICIAR ATIVIDADE", fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

@Composable
internal fun LazyItemScope.voiceActivitySheetCard(model: OrbitaViewModel, state: OrbitaUiState) {
    with(VoiceActivityCardItem(model, state)) { Content() }
}
