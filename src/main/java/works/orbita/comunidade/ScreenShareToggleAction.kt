/*
 * Bundles the voice state, view model, context and activity-result launcher into one no-argument
 * function, so a button can call voiceChannelScreenToggleScreen without holding those references
 * itself.
 */
package works.orbita.comunidade

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

class ScreenShareToggleAction(
    private val voiceState: VoiceRoomState,
    private val model: OrbitaViewModel,
    private val context: Context,
    private val screenShare: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    override fun invoke() = voiceChannelScreenToggleScreen(
        voiceState,
        model,
        context,
        screenShare,
    )
}
