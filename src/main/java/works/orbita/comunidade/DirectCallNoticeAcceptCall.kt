package works.orbita.comunidade

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

private class DirectCallNoticeAcceptCall(
    private val context: Context,
    private val model: OrbitaViewModel,
    private val microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Passes the microphone permission launcher to acceptCall, so it can ask for the
        // permission when a call is accepted.
        acceptCall(context, model, microphonePermission)
    }
}
