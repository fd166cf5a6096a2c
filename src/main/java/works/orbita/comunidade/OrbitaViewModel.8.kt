package works.orbita.comunidade

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class OrbitaViewModel(
    application: Application,
    private val api: OrbitaApi = OrbitaApi()
) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(OrbitaUiState())
    private var activityJob: Job? = null
    private val voice = VoiceRoomManager(
        context = application,
        onStateChanged = { voiceState ->
            _state.value = _state.value.copy(officialVoice = voiceState)
            syncMobilePresence(voiceState)
        },
        onError = { message ->
            _state.value = _state.value.copy(error = message)
        }
    )

    private fun startActivityPolling(channelId: String) {
        // Cancels any earlier poll so only one channel is refreshed at a time.
        activityJob?.cancel()
        activityJob = viewModelScope.launch {
            while (isActive) {
                // Polling every 2 s stops once the session becomes null.
                val session = _state.value.session ?: break
                refreshActivity(session, channelId)
                delay(2_000)
            }
        }
    }

    private suspend fun refreshActivity(session: OrbitaSession, channelId: String) {
        // A failed activity load returns without touching state, leaving the last shown activity
        // in place.
        val currentActivity = runCatching { api.loadVoiceActivity(session, channelId) }.getOrElse { return }
        val participants: List<OrbitaActivityParticipant> = if (currentActivity == null) {
            emptyList()
        } else {
            // Keeps the participants already shown when reloading them fails for the same activity.
            runCatching { api.loadVoiceActivityParticipants(session, currentActivity.id) }
                .getOrElse {
                    if (_state.value.activitySession?.id == currentActivity.id) _state.value.activityParticipants else emptyList()
                }
        }

        // Results apply only while the voice room is still in this channel and not in a direct
        // call, so a late response never overwrites state after a switch.
        if (voice.state.value.channelId == channelId && voice.state.value.directCallId == null) {
            _state.value = _state.value.copy(
                activitySession = currentActivity,
                activityParticipants = participants,
                activityLoading = false
            )
        }
    }

    private fun leaveCurrentActivityIfNeeded(session: OrbitaSession, nextChannelId: String?) {
        val activity = _state.value.activitySession ?: return
        if (activity.channelId == nextChannelId) return
        activityJob?.cancel()
        _state.value = _state.value.copy(
            activitySession = null,
            activityParticipants = emptyList(),
            activityLoading = false
        )
        viewModelScope.launch {
            // Local state is cleared first; a failed server leave is ignored.
            runCatching { api.leaveVoiceActivity(session, activity.id) }
        }
    }

    fun toggleVoiceMute() = voice.toggleMute()

    fun selectAudioOutput(outputId: Int) = voice.selectAudioOutput(outputId)

    fun toggleCamera() = voice.toggleCamera()

    fun startScreenShare(permissionData: Intent) {
        val context = getApplication<Application>()
        ContextCompat.startForegroundService(
            context,
            Intent(context, VoiceCallService::class.java).setAction("works.orbita.comunidade.ENABLE_SCREEN_SHARE")
        )
        viewModelScope.launch {
            // Capture starts only after the service is sent the enable action; the 180 ms wait
            // gives it time to act on that intent.
            delay(180)
            voice.startScreenShare(permissionData)
        }
    }

    fun stopScreenShare() {
        // Capture stops before the service is told to disable screen sharing, the reverse of the
        // start order.
        voice.stopScreenShare()
        val context = getApplication<Application>()
        ContextCompat.startForegroundService(
            context,
            Intent(context, VoiceCallService::class.java).setAction("works.orbita.comunidade.DISABLE_SCREEN_SHARE")
        )
    }

    fun setPushToTalk(enabled: Boolean) {
        _state.value = _state.value.copy(pushToTalk = enabled)
        // Turning push-to-talk on mutes at once; holding the button unmutes.
        if (enabled) voice.setMuted(true)
    }

    fun setPushToTalkPressed(pressed: Boolean) {
        if (_state.value.pushToTalk) voice.setMuted(!pressed)
    }

    fun equipFont(item: OrbitaFontItem?) {
        val session = _state.value.session ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            // A null item sends a null slug.
            runCatching { api.setMyFont(session, item?.slug) }
                .onSuccess {
                    loadOwnedItems("Fonte atualizada no seu perfil e nas mensagens.")
                }
                .onFailure {
                    _state.value = _state.value.copy(busy = false, error = friendlyError(it))
                }
        }
    }

}
