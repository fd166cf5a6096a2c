/*
 * Drives the single action button of the invitation flow from state the host owns: an invite link,
 * a list of legal documents, an acceptance flag and a busy flag. With a link it copies it and
 * closes. With documents it runs the suspend completion in the given scope. Otherwise it calls
 * prepare. Label and action follow the same precedence, so they always match.
 */
package works.orbita.comunidade

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CommunityInvitationButtonContent(
    private val context: Context,
    private val onClose: () -> Unit,
    private val scope: CoroutineScope,
    private val api: OrbitaApi,
    private val session: OrbitaSession,
    private val onJoined: () -> Unit,
    private val state: OrbitaUiState,
    private val busy: MutableState<Boolean>,
    private val documents: MutableState<List<LegalDocument>>,
    private val accepted: MutableState<Boolean>,
    private val link: MutableState<String>,
    private val completeOperation: suspend () -> Unit,
    private val prepare: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Busy always disables; documents also require acceptance, e.g. two documents with
        // accepted false disable it, while an empty list enables it regardless of accepted.
        val enabled = !busy.value && (documents.value.isEmpty() || accepted.value)
        // Copies an existing invite, completes the operation once documents were shown, or prepares it first.
        val onClick: () -> Unit = remember(context, onClose, scope, api, session, onJoined, state) {
            {
                // Checked first, so an existing link wins even when documents are still loaded.
                if (link.value.length > 0) {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Convite Órbita", link.value))
                    onClose()
                } else if (documents.value.isNotEmpty()) {
                    // Raised before launching so the button disables immediately and repeated taps
                    // cannot start a second completion.
                    busy.value = true
                    scope.launch {
                        try {
                            completeOperation()
                        } finally {
                            // Runs even if completion throws or the coroutine is cancelled, so the
                            // button never stays disabled.
                            busy.value = false
                        }
                    }
                } else {
                    prepare()
                }
            }
        }
        TextButton(
            onClick = onClick,
            enabled = enabled,
        ) {
            Text(if (link.value.length > 0) "Copiar convite" else if (documents.value.isNotEmpty()) "Aceitar e continuar" else "Continuar")
        }
    }
}
