/*
 * Helpers and Compose screens for a community's voice channel and member list. Three getter/setter
 * pairs read and write Boolean `MutableState` values. Join, camera and screen-share actions are
 * gated on a runtime permission or on the system capture-consent prompt, and each hands off to a
 * launcher when it cannot act at once. The activity sheet builds one lazy list whose items depend
 * on whether an activity session exists. The members screen sorts members by role, then by name,
 * before listing them.
 */
package works.orbita.comunidade

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Each pair here, and the two pairs below, reads and writes the same `MutableState`, so a setter's
 * write is seen by the next read and triggers recomposition of readers.
 */
private fun voiceChannelScreenLambda205(state: MutableState<Boolean>): Boolean {
    val voiceChannelScreen: Boolean = state.value
    return voiceChannelScreen
}

private fun voiceChannelScreenLambda206(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun voiceChannelScreenLambda208(state: MutableState<Boolean>): Boolean {
    val voiceChannelScreen: Boolean = state.value
    return voiceChannelScreen
}

private fun voiceChannelScreenLambda209(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun voiceChannelScreenLambda211(state: MutableState<Boolean>): Boolean {
    val voiceChannelScreen: Boolean = state.value
    return voiceChannelScreen
}

private fun voiceChannelScreenLambda212(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Joins right away only if `RECORD_AUDIO` is already granted; otherwise it only launches the
 * permission request, and joining after a grant is left to whoever handles the launcher's Boolean
 * result.
 */
private fun voiceChannelScreenRequestJoin(context: Context, model: OrbitaViewModel, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    val granted: Boolean = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    if (granted) {
        model.joinVoice()
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Same gate as joining, but for `CAMERA`: a denied or not-yet-asked permission launches the
 * request instead of toggling.
 */
fun voiceChannelScreenToggleCamera(context: Context, model: OrbitaViewModel, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    val granted: Boolean = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    if (granted) {
        model.toggleCamera()
    } else {
        launcher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * While already sharing, this stops and returns without prompting; otherwise it launches the
 * system screen-capture consent intent, whose `ActivityResult` comes back through the launcher.
 */
fun voiceChannelScreenToggleScreen(state: VoiceRoomState, model: OrbitaViewModel, context: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    if (state.sharingScreen) {
        model.stopScreenShare()
        return
    }
    val manager: MediaProjectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    val intent: Intent = manager.createScreenCaptureIntent()
    launcher.launch(intent)
}

@Composable
private fun VoiceActivitySheet(state: OrbitaUiState, model: OrbitaViewModel, onClose: () -> Unit) {
    val session: OrbitaActivitySession? = state.activitySession
    val userId: String? = state.session?.userId
    val member: OrbitaActivityParticipant? = state.activityParticipants.firstOrNull { it.userId == userId }
    // `associate` keeps the last entry when two members share a profile id, so a duplicate id maps
    // to the later display name.
    val names: Map<String, String> = state.members.associate { it.profile.id to it.profile.displayName }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 18.dp, top = 0.dp, end = 18.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        item { voiceActivitySheetItem1(session) }
        item { voiceActivitySheetItem2(onClose) }
        // With no session only the pick/idle items show; with one, the session detail items
        // replace them, so the list never holds both sets.
        if (session == null) {
            item { voiceActivitySheetItem3(model, state) }
            item { voiceActivitySheetIdleItem() }
        } else {
            item { voiceActivitySheetItem4(session, names) }
            item { voiceActivitySheetItem5(userId, session, member, state, model) }
            item { voiceActivitySheetItem6(member, model, state, session, userId) }
            item { voiceActivitySheetItem7(state) }
        }
    }
}

@Composable
fun MembersScreen(state: OrbitaUiState) {
    // Lower rank sorts first; any role not listed, compared in lowercase, gets rank 4 and falls
    // after "member". For example, "Admin" ranks 1 and "guest" ranks 4, and equal ranks fall back
    // to the lowercase display name.
    val roleRank: Map<String, Int> = mapOf("owner" to 0, "admin" to 1, "moderator" to 2, "member" to 3)
    val members: List<ServerMember> = state.members.sortedWith(compareBy<ServerMember> { roleRank[it.role.lowercase(Locale.ROOT)] ?: 4 }.thenBy { it.profile.displayName.lowercase(Locale.ROOT) })
    // The empty state appears only once loading has finished; while loading with no members, the
    // list renders with just its header.
    if (members.isEmpty() && !state.loading) {
        EmptyState(Icons.Filled.Groups, "Nenhum membro visível", "As permissões desta comunidade não retornaram membros.")
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        item { membersHeader(members) }
        // Profile ids must be unique here, because `LazyColumn` rejects duplicate item keys.
        items(members.size, key = { members[it].profile.id }) { index -> membersItem(members, index) }
    }
}
