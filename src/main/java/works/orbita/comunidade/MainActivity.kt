package works.orbita.comunidade

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {

    private val model by viewModels<OrbitaViewModel>()
    /**
     * Held as Compose state so that replacing or clearing it recomposes and shows or removes the
     * dialog. Null means no invitation is pending.
     */
    private var incomingInvitation by mutableStateOf<String?>(null)

    // setContent does not run again for a new intent on a running activity,
    // so the pending invitation is replaced here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps the activity's intent in line with the newest link, so later reads of intent do
        // not see the launch one.
        setIntent(intent)
        incomingInvitation = intent.data
            ?.toString()
            ?.let(::communityInvitationCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        incomingInvitation = intent?.data?.toString()?.let(::communityInvitationCode)
        enableEdgeToEdge()
        setContent {
            OrbitaTheme {
                OrbitaRoot(model = model)
                // Observe the state here so the invitation dialog is shown only once signed in
                val orbitaStateForInvitation by model.state.collectAsState()
                // The code stays pending while signed out. The dialog appears once a session
                // exists and is cleared only by dismissing it.
                incomingInvitation?.let { code ->
                    if (orbitaStateForInvitation.session != null) {
                        CommunityInvitationDialog(
                            state = orbitaStateForInvitation,
                            code = code,
                            onDismiss = { incomingInvitation = null },
                            onReloadCommunities = model::reloadCommunities,
                        )
                    }
                }
            }
        }
    }
}
