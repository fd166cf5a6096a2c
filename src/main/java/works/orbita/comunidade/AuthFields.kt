/*
 * Renders the extra sign-up inputs, a display name and an invite code, above the rest of the auth
 * form. The caller owns both values and gets edits through the callbacks, so the fields show
 * whatever state it passes back.
 */
package works.orbita.comunidade

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
private fun AuthFields(
    signup: Boolean,
    name: String,
    invite: String,
    onName: (String) -> Unit,
    onInvite: (String) -> Unit,
) {
    // When signup is false the whole column animates out, so no spacing is left behind.
    AnimatedVisibility(signup) {
        Column(horizontalAlignment = Alignment.Start) {
            OrbitaField(name, onName, "Nome de exibição", KeyboardType.Text)
            Spacer(Modifier.height(12.dp))
            // Invite codes are stored upper-cased
            OrbitaField(invite, { onInvite(it.uppercase()) }, "Código de convite", KeyboardType.Text)
            Spacer(Modifier.height(12.dp))
        }
    }
}
