package works.orbita.comunidade

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the screen state in one flow; the activity actions below run one at a time, guarded by
 * activityBusy.
 */
class OrbitaViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application
    private val api = OrbitaApi(application)
    /**
     * Starts in a loading state with nothing selected and no session, so the UI can render before
     * any data arrives.
     */
    private val _state = MutableStateFlow(
        OrbitaUiState(
            isLoading = true, isConnecting = false, serverUrl = "", deviceId = "",
            includeScope = "community", sortMode = "score", selectedCommunity = null,
            session = null, me = null, communities = emptyList(), feed = null, members = null,
            selectedPost = null, comments = emptyList(), notifications = emptyList(),
            ranking = emptyList(), rewardEvents = emptyList(), achievements = emptyList(),
            dailyMission = null, builds = emptyList(), showSignUp = false, didOnboard = false,
            hasSeenHome = false, isSubmitting = false, activeRound = null, activitySession = null,
            activeVoiceChannelId = null, activityBusy = false, activityActionInProgress = null,
            authError = null, errorMessage = null,
        ),
    )
    val state: StateFlow<OrbitaUiState> = _state.asStateFlow()

    fun leaveActivity() {
        // Session and activity are read before launching, so the request uses the values from the
        // moment the action was triggered.
        val before = _state.value
        val session = before.session ?: return
        val activitySession = before.activitySession ?: return
        val channelId = activitySession.channelId
        // Does nothing while another activity action has activityBusy set.
        if (before.activityBusy) return

        viewModelScope.launch {
            _state.value = _state.value.copy(activityBusy = true, errorMessage = null)
            val error = runCatching { api.leaveVoiceActivity(session, activitySession.id) }.exceptionOrNull()
            // Only the failure branch clears activityBusy here.
            if (error == null) {
                refreshActivity(session, channelId)
            }
            if (error != null) {
                _state.value = _state.value.copy(activityBusy = false, errorMessage = friendlyError(error))
            }
        }
    }

    /**
     * Shared flow for actions that return an updated activity session: set busy, run the block,
     * then store the result or an error.
     */
    private fun mutateActivity(
        block: suspend (
            OrbitaSession,
            OrbitaActivitySession
        ) -> OrbitaActivitySession,
    ) {
        val before = _state.value
        val session = before.session ?: return
        val activitySession = before.activitySession ?: return
        if (before.activityBusy) return
        viewModelScope.launch {
            // Clears any earlier error before the call, so an old message is not shown next to the
            // new result.
            _state.value = _state.value.copy(activityBusy = true, errorMessage = null)
            val result = runCatching { block(session, activitySession) }
            val next = result.getOrNull()
            // The block returns a non-null session, so next is null only when the block threw.
            if (next != null) {
                _state.value =
                    _state.value.copy(activityBusy = false, activitySession = next)
                // Refreshes using the channel from the returned session, not the one read before
                // the call.
                refreshActivity(session, next.channelId)
            }
            // On failure the current activitySession is kept unchanged.
            val error = result.exceptionOrNull()
            if (error != null) {
                _state.value =
                    _state.value.copy(activityBusy = false, errorMessage = friendlyError(error))
            }
        }
    }

    /**
     * The cell is passed through as given, with no range check here.
     */
    fun moveActivity(cell: Int) = mutateActivity { session, activity -> api.moveVoiceActivity(session, activity.id, cell) }
    fun restartActivity() = mutateActivity { session, activity -> api.restartVoiceActivity(session, activity.id) }

    fun endActivity() {
        val before = _state.value
        val session = before.session ?: return
        val activitySession = before.activitySession ?: return
        if (before.activityBusy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(activityBusy = true, errorMessage = null)
            val error = runCatching { api.endVoiceActivity(session, activitySession.id) }.exceptionOrNull()
            if (error == null) {
                // After a successful end, the session and its participants are cleared and nothing
                // is refreshed.
                _state.value = _state.value.copy(
                    activityBusy = false,
                    activitySession = null,
                    activityParticipants = emptyList(),
                )
            }
            if (error != null) {
                _state.value = _state.value.copy(activityBusy = false, errorMessage = friendlyError(error))
            }
        }
    }

    /**
     * Only IOException gets the network message; every other failure gets the generic one.
     */
    private fun friendlyError(error: Throwable): String =
        if (error is IOException) "Servidor indisponível ou rede instável." else "Esta ação não foi concluída agora."
}

data class VoiceActivitySummary(
    val id: String, val communityId: String, val channelId: String, val channelName: String,
    val activityId: String, val status: String, val participantCount: Int, val participants: List<OrbitaActivityParticipant>,
    val canJoin: Boolean, val joinedAt: String, val updatedAt: String,
)

data class OrbitaActivityParticipant(
    val id: String, val initials: String, val avatarUrl: String?, val isUser: Boolean, val isOnline: Boolean,
)

data class OrbitaActivitySession(
    val id: String, val communityId: String, val channelId: String, val channelName: String,
    val activityId: String, val kind: String, val users: List<OrbitaUser>,
)

data class OrbitaActivityRound(
    val id: String, val activityId: String, val roundType: String, val prompt: String, val helper: String,
    val supportsFreeMovement: Boolean, val supportsIntermediateTarget: Boolean, val startPosition: Int,
    val placeholders: List<OrbitaActivityRoundPlaceholder>, val targetPositions: List<Int>,
    val items: List<OrbitaActivityRoundItem>, val statusText: String, val revealed: Boolean,
)

data class OrbitaActivityRoundPlaceholder(
    val id: String, val imageUrl: String, val helper: String?, val caption: String?,
)

data class OrbitaActivityRoundItem(
    val id: String, val title: String, val subtitle: String, val imageUrl: String?,
    val affiliateUrl: String, val mediaLabel: String, val mediaType: String, val source: String,
)

/**
 * Only section is required; the other fields default to null.
 */
data class OrbitaNotificationRouteTarget(
    val section: String,
    val communityId: String? = null,
    val activityId: String? = null,
    val postId: String? = null,
    val notificationId: String? = null,
    val ownerUserId: String? = null,
)

data class VoiceActivityCommunityPrefill(
    val query: String?,
    val forceDirectOnly: Boolean = false,
)
