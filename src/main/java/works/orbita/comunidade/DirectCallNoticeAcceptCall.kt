/*
 * Accepts an incoming direct call only if microphone permission is already granted; otherwise it
 * asks for RECORD_AUDIO through the given launcher. The class wraps acceptCall as a no-argument
 * callback.
 */
package works.orbita.comunidade

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

private class DirectCallNoticeAcceptCall(
    private val context: Context,
    private val model: OrbitaViewModel,
    private val microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        acceptCall(context, model, microphonePermission)
    }
}

private fun acceptCall(context: Context, model: OrbitaViewModel, microphonePermission: ManagedActivityResultLauncher<String, Boolean>) {
    // When permission is missing, this only launches the request and does not call
    // directCallAction.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) model.directCallAction("accept")
    else microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
}
