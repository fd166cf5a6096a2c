/*
 * Turns pasted invite text into a twelve-character hex code, and runs a dialog that either joins a
 * community by invite or creates an invite link for the active community. The confirm button first
 * calls prepare, which stores the target id and action string and loads the required legal
 * documents. If none are required, prepare calls complete at once. Otherwise the documents are
 * shown, and complete runs only after the checkbox is ticked and the button is pressed again. Both
 * steps share the remembered state, so prepare must run before complete.
 */
package works.orbita.comunidade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import kotlinx.coroutines.launch

// Accepts either a bare invite code or an invite link and returns the normalized code, or null if invalid.
fun communityInvitationCode(input: String): String? {
    val value = input.trim()
    // Only https links are parsed as URIs; anything else, http links included, goes to the
    // bare-code check and fails the hex pattern.
    if (value.startsWith("https://")) {
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        // A link is accepted only for the one expected host and only when it has no user-info
        // part.
        if (uri.host != "convites.example" || uri.userInfo != null)
            return null
        // The first query parameter named communityInvite is used and its value is
        // percent-decoded; a missing query, a missing parameter or a bad escape returns null. For
        // example, a=1&communityInvite=ABCDEF123456 gives ABCDEF123456.
        val code = uri.rawQuery
            ?.split("&")
            ?.firstOrNull { it.substringBefore("=") == "communityInvite" }
            ?.substringAfter("=", "")
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }
            ?: return null
        // Lowercasing with the root locale lets upper-case hex pass, so ABCDEF123456 becomes
        // abcdef123456, while an eleven-character value returns null.
        return code.lowercase(Locale.ROOT).takeIf { it.matches(Regex("[a-f0-9]{12}")) }
    }
    return value.lowercase(Locale.ROOT).takeIf { it.matches(Regex("[a-f0-9]{12}")) }
}

@Composable
fun CommunityInvitationAction(state: OrbitaUiState, model: OrbitaViewModel) {
    // Closing the dialog removes it from composition, which discards its remembered state, so
    // reopening starts fresh.
    var showDialog by remember { mutableStateOf(false) }
    TextButton(onClick = { showDialog = true }) {
        Text("Convidar")
    }
    if (showDialog) {
        CommunityInvitationDialog(
            state = state,
            onClose = { showDialog = false },
            onJoined = model::reloadCommunities
        )
    }
}

@Composable
fun CommunityInvitationDialog(
    state: OrbitaUiState,
    initialInput: String = "",
    onClose: () -> Unit,
    onJoined: () -> Unit
) {
    val context = LocalContext.current
    val api = remember { OrbitaApi(context) }
    val scope = rememberCoroutineScope()
    // A non-empty initial input opens the dialog in join mode with that text prefilled; otherwise
    // it starts in invite-sending mode.
    var joining by remember { mutableStateOf(initialInput.isNotEmpty()) }
    var input by remember { mutableStateOf(initialInput) }
    var targetId by remember { mutableStateOf("") }
    var targetName by remember { mutableStateOf("") }
    var action by remember { mutableStateOf("") }
    val documentsState = remember { mutableStateOf<List<LegalDocument>>(emptyList()) }
    var documents by documentsState
    val acceptedState = remember { mutableStateOf(false) }
    var accepted by acceptedState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var error by remember { mutableStateOf<String?>(null) }
    val linkState = remember { mutableStateOf("") }
    var link by linkState
    // Returning here, after every remember call, shows no dialog when there is no session.
    val session = state.session ?: return

    // Accepts any pending legal documents, then either joins the community or creates an invite link.
    suspend fun complete() {
        try {
            // Documents are accepted first, using the target id and action that prepare stored, so
            // the join or invite call runs only after the terms are recorded.
            if (documents.isNotEmpty()) {
                api.acceptLegalDocuments(session, targetId, documents.map { it.id }, action)
            }
            if (joining) {
                // The code is derived again from the current input; after joining, onJoined
                // reloads communities and the dialog closes.
                api.claimServerInvite(session, communityInvitationCode(input) ?: error("Convite inválido."))
                onJoined()
                onClose()
            } else {
                // In invite mode the dialog stays open, and the returned code goes into a link
                // that the body shows and that communityInvitationCode can parse back.
                link = api.communityInvite(targetId, session)
                    .let { "https://convites.example/?communityInvite=$it" }
            }
            // Documents are cleared only on success, which resets the button label; if a call
            // fails they stay, so the user can retry.
            documents = emptyList()
        } catch (caught: Exception) {
            // Failures appear as the exception's message, and busy is reset by the caller's
            // finally block.
            error = caught.message
        }
    }

    // Resolves the target community and loads the legal documents it requires before completing.
    fun prepare() {
        // While a request is in flight, repeated taps are ignored.
        if (busy) return
        busy = true
        scope.launch {
            try {
                error = null
                // Any earlier tick is cleared, so a newly loaded set of documents must be accepted
                // again.
                accepted = false
                if (!joining) {
                    // Invite mode targets the active server and stops with a message if none is
                    // selected.
                    targetId = state.activeServer?.id ?: error("Selecione uma comunidade.")
                    action = "community_invite_send"
                } else {
                    val code = communityInvitationCode(input)
                        ?: error("Cole um link ou código de convite válido.")
                    // Join mode asks for a preview of the code to learn which community it belongs
                    // to and what it is called.
                    val preview = api.invitePreview(session, code)
                    targetId = preview.getString("server_id")
                    targetName = preview.getString("server_name")
                    action = "community_invite_accept"
                }
                documents = api.loadRequiredLegalDocuments(session, targetId, action)
                // With nothing to accept, complete runs at once while busy is still set; otherwise
                // the dialog waits for the checkbox.
                if (documents.isEmpty()) complete()
            } catch (caught: Exception) {
                error = caught.message
            } finally {
                busy = false
            }
        }
    }

    // While busy, outside taps and back presses do not close the dialog.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            CommunityInvitationButtonContent(context, onClose, scope, api, session, onJoined, state, busyState, documentsState, acceptedState, linkState, { error = null; complete() }, ::prepare)()
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !busy) { Text("Cancelar") }
        },
        title = { Text(if (joining) "Entrar por convite" else "Convidar para ${state.activeServer?.name.orEmpty()}") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The mode toggle and input are hidden once documents are loaded or a link exists,
                // so the mode cannot change between prepare and complete.
                if (documents.isEmpty() && link.isEmpty()) {
                    TextButton(onClick = { joining = !joining; error = null }, enabled = !busy) {
                        Text(if (joining) "Convidar para esta comunidade" else "Entrar com convite")
                    }
                    if (joining) {
                        OutlinedTextField(
                            value = input,
                            onValueChange = { input = it },
                            enabled = !busy,
                            label = { Text("Link ou código") }
                        )
                    } else {
                        Text("Convites não exigem OrbitaPlus. As permissões da comunidade continuam valendo.")
                    }
                }
                // The community name from the preview is shown only in join mode.
                if (joining && targetName.isNotEmpty()) Text("Comunidade: $targetName")
                documents.forEach { document ->
                    Text(document.title)
                    Text(document.content)
                }
                if (documents.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.Top) {
                        Checkbox(checked = accepted, onCheckedChange = { accepted = it }, enabled = !busy)
                        Text("Li e aceito os termos apresentados.")
                    }
                }
                if (link.isNotEmpty()) Text(link)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (busy) CircularProgressIndicator()
            }
        }
    )
}
