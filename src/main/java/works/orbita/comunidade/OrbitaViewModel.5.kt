package works.orbita.comunidade

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class OrbitaViewModel(application: Application) : AndroidViewModel(application) {
    private val api = OrbitaApi()

    private val voice = VoiceRoomManager(application)

    private val _state = MutableStateFlow(OrbitaUiState())

    fun startDirectCall(targetUserId: String, kind: String) {
        val current = _state.value
        // Without a session the request is silently ignored and no error is shown.
        val token = current.session ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            val result = runCatching { api.startDirectCall(token, targetUserId, kind) }
            result.onSuccess { call ->
                _state.value = _state.value.copy(directCall = call, loading = false)
            }.onFailure {
                _state.value = _state.value.copy(
                    loading = false,
                    error = friendlyError(it)
                )
            }
        }
    }

    fun directCallAction(action: String) {
        val current = _state.value
        val token = current.session ?: return
        val call = current.directCall ?: return
        viewModelScope.launch {
            val result = runCatching { api.directCallAction(token, call.id, action) }
            result.onSuccess { updated ->
                if (updated.status == "accepted") {
                    _state.value = _state.value.copy(
                        directCall = updated,
                        destination = AppDestination.DirectMessages
                    )
                    joinDirectCall(updated)
                } else {
                    // Voice is left only when the joined room belongs to this call, so a declined
                    // or ended call never drops an unrelated voice session.
                    if (voice.state.value.directCallId == updated.id) {
                        leaveVoice()
                    }
                    _state.value = _state.value.copy(directCall = null)
                }
            }.onFailure { showNotice(friendlyError(it)) }
        }
    }

    fun openNotification(notification: OrbitaNotification) {
        val token = _state.value.session ?: return
        viewModelScope.launch {
            // The notification is shown as read locally even if the server call fails.
            runCatching { api.markNotificationRead(token, notification.id) }
            _state.value = _state.value.copy(
                notifications = _state.value.notifications.map {
                    if (it.id == notification.id) it.copy(read = true) else it
                }
            )
            val targetServer = _state.value.servers.firstOrNull { it.id == notification.serverId }
            // Switching servers returns early, so the notification's channel is only looked up
            // when its server is already active or is not in the loaded list.
            if (targetServer != null && targetServer.id != _state.value.activeServer?.id) {
                selectServer(targetServer)
                return@launch
            }
            _state.value.channels.firstOrNull { it.id == notification.channelId }?.let { selectChannel(it) }
        }
    }

    fun acceptTerms() {
        val current = _state.value
        val token = current.session ?: return
        val server = current.activeServer ?: return
        // The acceptingTerms flag blocks a second submission while one is in flight, and with
        // nothing pending there is nothing to send.
        if (current.pendingLegalDocuments.isEmpty() || current.acceptingTerms) return
        // Captured before launching, so the ids sent are the ones pending at the tap, not a list
        // loaded later.
        val documents = current.pendingLegalDocuments
        viewModelScope.launch {
            _state.value = _state.value.copy(acceptingTerms = true, error = null)
            val result = runCatching {
                api.acceptLegalDocuments(
                    token = token,
                    serverId = server.id,
                    documentIds = documents.map { it.id }
                )
            }
            result.onSuccess {
                _state.value = _state.value.copy(
                    pendingLegalDocuments = emptyList(),
                    acceptingTerms = false
                )
                // Reloaded only after the server has recorded the acceptance.
                loadServer(server)
            }.onFailure {
                _state.value = _state.value.copy(
                    acceptingTerms = false,
                    error = friendlyError(it)
                )
            }
        }
    }
}
