/*
 * Text link for leaving the current auth mode: it offers account creation only from plain sign-in,
 * otherwise a way back, while the caller's onClick makes the actual mode change.
 */
package works.orbita.comunidade

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun AuthSwitchLink(
    signup: Boolean,
    forgot: Boolean,
    onClick: () -> Unit
) {
    TextButton(onClick = onClick) {
        Text(
            if (!signup && !forgot) {
                "Criar conta com convite"
            } else {
                "Voltar para entrar"
            },
            color = Color.White
        )
    }
}
