/*
 * Draws the auth form's submit button, whose label follows the current mode and the shared UI
 * state. The caller decides whether it can be clicked, and loading swaps the label and arrow for a
 * spinner.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun AuthSubmitButton(
    enabled: Boolean,
    forgot: Boolean,
    signup: Boolean,
    state: OrbitaUiState,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        enabled = enabled
    ) {
        // Loading is checked before the cooldown, so a spinner hides any countdown.
        if (state.loading) {
            CircularProgressIndicator(Modifier.size(20.dp), Color.Black, strokeWidth = 2.dp)
        } else {
            Text(
                when {
                    state.authCooldownSeconds > 0 -> "TENTE EM ${state.authCooldownSeconds}s"
                    signup -> "CRIAR MINHA CONTA"
                    forgot -> "ENVIAR LINK"
                    else -> "ENTRAR"
                },
                fontWeight = FontWeight.Black
            )
            Spacer(Modifier.width(8.dp))
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(18.dp))
        }
    }
}
