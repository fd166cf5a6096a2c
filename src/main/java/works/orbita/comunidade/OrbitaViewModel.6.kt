package works.orbita.comunidade

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class OrbitaViewModel(application: Application) : AndroidViewModel(application) {
    private val api = OrbitaApi(application)
    private val voice = VoiceRoomManager(application)
    private var activityJob: Job? = null
    private var notificationJob: Job? = null
    private var pollingJob: Job? = null
    private var sessionRefreshJob: Job? = null
    private var socialJob: Job? = null
    private val _state = MutableStateFlow(OrbitaUiState())

    fun updateProfile(displayName: String, headline: String) {
        val session = _state.value.session ?: return
        // A blank name is rejected locally, without a network call.
        if (displayName.isBlank()) {
            showNotice("O nome de exibição não pode ficar vazio.")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(socialBusy = true, notice = null)
            runCatching { api.updateProfile(session, displayName, headline) }
                .onSuccess { profile ->
                    _state.value = _state.value.copy(profile = profile, socialBusy = false, notice = "Perfil atualizado.")
                }
                .onFailure { _state.value = _state.value.copy(socialBusy = false, notice = friendlyError(it)) }
        }
    }

    fun logout() {
        // Background loops are stopped first so none can write into the fresh state set at the
        // end.
        pollingJob?.cancel()
        notificationJob?.cancel()
        socialJob?.cancel()
        activityJob?.cancel()
        sessionRefreshJob?.cancel()
        voice.stopObservingServerLobby()
        // Must run before the session is cleared and the state reset, because leaveVoice reads the
        // session from state to tell the server the activity was left.
        leaveVoice()
        api.saveSession(null)
        _state.value = OrbitaUiState(loading = false)
    }

    fun joinVoice() {
        val current = _state.value
        val session = current.session ?: return
        val profile = current.profile ?: return
        val channel = current.activeChannel?.takeIf { it.type == "voice" } ?: return
        // The service starts before joining, so a denied permission leaves the current activity
        // and connection untouched.
        if (!startVoiceService(channel.name)) return
        leaveCurrentActivityIfNeeded(session, channel.id)
        voice.join(session, profile, channel)
        startActivityPolling(channel.id)
    }

    private fun joinDirectCall(call: OrbitaDirectCall) {
        val current = _state.value
        val session = current.session ?: return
        val profile = current.profile ?: return
        // The peer is whichever side of the call is not the signed-in user.
        val peerId = if (call.callerId == session.userId) call.calleeId else call.callerId
        val peer = current.socialProfiles.find { it.id == peerId }
        val name = peer?.displayName ?: "Chamada direta"
        if (!startVoiceService(name)) return
        // A direct call carries no activity, so activity polling stops and any shown activity is
        // cleared.
        activityJob?.cancel()
        _state.value = _state.value.copy(
            activitySession = null,
            activityParticipants = emptyList(),
        )
        voice.joinDirect(session, profile, call.id, name)
    }

    /**
     * Returns false when microphone permission is missing or the foreground service fails to
     * start, and callers then skip joining.
     */
    private fun startVoiceService(channelName: String): Boolean {
        val application = getApplication<Application>()
        if (ContextCompat.checkSelfPermission(application, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            showNotice("Permita o acesso ao microfone para entrar na chamada.")
            return false
        }
        return runCatching {
            ContextCompat.startForegroundService(
                application,
                Intent(application, VoiceCallService::class.java)
                    .putExtra("channel_name", channelName),
            )
        }.onFailure {
            showNotice("Não foi possível iniciar o áudio da chamada. Abra o aplicativo e tente novamente.")
        }.isSuccess
    }

    fun leaveVoice() {
        val current = _state.value
        val activity = current.activitySession
        val session = current.session
        activityJob?.cancel()
        // The server leave is fire-and-forget and its failure is ignored, and local activity state
        // is cleared either way.
        if (session != null && activity != null) viewModelScope.launch { runCatching { api.leaveVoiceActivity(session, activity.id) } }
        _state.value = current.copy(activitySession = null, activityParticipants = emptyList(), activityBusy = false)
        voice.leave()
        getApplication<Application>().stopService(Intent(getApplication<Application>(), VoiceCallService::class.java))
    }

    fun launchActivity() {
        val current = _state.value
        val session = current.session ?: return
        // Only a connected voice channel can host an activity.
        val channelId = voice.state.value.channelId?.takeIf { voice.state.value.connected } ?: return
        // Skips the request while an activity launch or change is already running.
        if (current.activityBusy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(activityBusy = true, notice = null)
            runCatching { api.launchVoiceActivity(session, channelId) }
                .onSuccess {
                    _state.value = _state.value.copy(activitySession = it, activityBusy = false)
                    refreshActivity(session, channelId)
                }
                .onFailure { _state.value = _state.value.copy(activityBusy = false, notice = friendlyError(it)) }
        }
    }

    fun joinActivity() = mutateActivity { session, activity -> api.joinVoiceActivity(session, activity.id) }

}
