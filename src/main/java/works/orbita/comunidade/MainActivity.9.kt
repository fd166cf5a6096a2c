/*
 * Backs the direct-messages screen: sending a draft, starting a voice call behind a microphone
 * permission check, and building the requests, friends and directory sections of a lazy list. For
 * calls, startCallWithPermission either calls OrbitaViewModel at once or saves the callee in a
 * MutableState and launches the permission request. onCallPermissionResult then reads that saved
 * callee back and clears it. So the target must be saved before the launcher fires.
 */
package works.orbita.comunidade

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

// This file holds one slice of the MainActivity top-level functions: the direct
// messages screen, covering message drafts, starting calls with a microphone
// permission check, and filling the friends and directory lists.
// Members used here but declared in other parts:
//   private fun setDraft(state: MutableState<String>, s: String?)
//   private fun setCallTarget(state: MutableState<String>, s: String?)
private inline fun messageDraft(state: MutableState<String>): String = state.value

private inline fun callTarget(state: MutableState<String>): String? = state.value

private inline fun onCallPermissionResult(
    profile: OrbitaProfile?,
    model: OrbitaViewModel,
    state: MutableState<String>,
    granted: Boolean,
) {
    // The target is read before it is cleared, so a denied request leaves no stale callee for a
    // later grant to dial.
    val targetId = callTarget(state)
    setCallTarget(state, null)
    // A call starts only when all three hold; if the profile became null while the dialog was
    // open, the grant is ignored.
    if (granted && targetId != null && profile != null) {
        model.startDirectCall(profile.id, targetId)
    }
}

private inline fun startCallWithPermission(profile: OrbitaProfile?, context: Context, model: OrbitaViewModel, launcher: ManagedActivityResultLauncher<String, Boolean>, state: MutableState<String>, targetId: String) {
    // Without a profile there is no caller id, so nothing is stored and no permission is
    // requested.
    if (profile == null) {
        return
    }

    val microphonePermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    if (microphonePermissionGranted) {
        model.startDirectCall(profile.id, targetId)
    } else {
        // The target is saved first so the result callback can recover which user to call.
        setCallTarget(state, targetId)
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

private fun LazyListScope.populateDirectList(
    state: OrbitaUiState,
    operatorIds: Set<String>,
    selfId: String,
    model: OrbitaViewModel,
) {
    item {
        Text(
            "Solicitações",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
    // Only pending requests addressed to the current user appear; requests the user sent are left
    // out.
    val pendingRequests = state.friendships.filter { friendship ->
        friendship.status == "pending" && friendship.addresseeId == selfId
    }
    // The "pending-" and "directory-" key prefixes keep item keys unique across sections, since
    // the friends section uses bare profile ids.
    items(pendingRequests, key = { "pending-${it.id}" }) { friendship ->
        RequestCard(friendship, state, model)
    }

    item {
        Text(
            "Amigos",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
    val friends = state.socialProfiles.filter { it.id in operatorIds }
    items(friends, key = { it.id }) { member ->
        MemberCard(member, state, selfId, model, showDm = true)
    }

    // The hint depends on operatorIds alone, so it is not shown when ids exist but none match a
    // loaded profile.
    if (operatorIds.isEmpty()) {
        item { Text("Conecte usuários para iniciar mensagens.", color = OrbitaMuted) }
    }

    item {
        Text(
            "Todos os usuários",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
    // Non-friends are capped at the first 40 in socialProfiles order; with 100 non-friends, 40
    // cards are shown.
    val directory = state.socialProfiles
        .filter { it.id !in operatorIds }
        .take(40)
    items(directory, key = { "directory-${it.id}" }) { member ->
        DirectoryUserCard(member, state, selfId, model)
    }
}

private fun onSendDirectMessage(model: OrbitaViewModel, state: MutableState<String>) {
    model.sendDirectMessage(messageDraft(state))
    // The draft is cleared only after sendDirectMessage has read its current text.
    setDraft(state, "")
}
