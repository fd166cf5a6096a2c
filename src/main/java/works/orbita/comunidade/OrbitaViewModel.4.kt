package works.orbita.comunidade

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class OrbitaViewModel(
    application: Application,
    private val api: OrbitaApi,
    private val _state: MutableStateFlow<OrbitaUiState>,
) : AndroidViewModel(application) {
    fun openEvents() {
        val current = _state.value
        val session = current.session ?: return
        val serverId = current.activeServer?.id ?: return
        // The screen and loading flag change before the request and any old error is cleared;
        // serverId is captured so a late reply can be checked against it.
        _state.value = current.copy(screen = AppDestination.Events, loading = true, error = null)
        viewModelScope.launch {
            runCatching { api.loadEvents(session, serverId) }
                // Events are only applied if the same server is still active.
                .onSuccess { events -> if (_state.value.activeServer?.id == serverId) _state.value = _state.value.copy(loading = false, events = events) }
                .onFailure { error -> _state.value = _state.value.copy(loading = false, error = friendlyError(error)) }
        }
    }

    fun openChat() { _state.value = _state.value.copy(screen = AppDestination.Chat) }
    fun openNotifications() { _state.value = _state.value.copy(screen = AppDestination.Notifications) }
    fun openDirectMessages() { _state.value = _state.value.copy(screen = AppDestination.DirectMessages) }

    fun selectDirectUser(userId: String?) {
        // Selection and screen change apply even without a session or with a null user; only read
        // marking is skipped.
        _state.value = _state.value.copy(selectedDirectUserId = userId, screen = AppDestination.DirectMessages)
        val session = _state.value.session ?: return
        if (userId == null) return

        viewModelScope.launch {
            // A failed read marking is ignored; social data refreshes either way.
            runCatching { api.markDirectMessagesRead(session, userId) }
            refreshSocial(session)
        }
    }

    fun sendDirectMessage(content: String) {
        val current = _state.value
        val session = current.session ?: return
        val targetUserId = current.selectedDirectUserId ?: return
        // Blank text or a second send while one is in flight is dropped.
        if (content.isBlank() || current.sending) return

        viewModelScope.launch {
            _state.value = _state.value.copy(sending = true, error = null)
            // Content is trimmed before sending. If a message with the same id is already listed,
            // distinctBy keeps the existing one.
            runCatching { api.sendDirectMessage(session, targetUserId, content.trim()) }
                .onSuccess { message ->
                    _state.value = _state.value.copy(
                        sending = false,
                        directMessages = (_state.value.directMessages + message).distinctBy { it.id },
                    )
                }
                .onFailure { error -> _state.value = _state.value.copy(sending = false, error = friendlyError(error)) }
        }
    }

    fun friendAction(targetUserId: String, action: String) {
        val session = _state.value.session ?: return
        viewModelScope.launch {
            // Social data reloads only on success; failures show as a notice, not the screen
            // error.
            runCatching { api.friendAction(session, targetUserId, action) }
                .onSuccess { refreshSocial(session) }
                .onFailure { error -> showNotice(friendlyError(error)) }
        }
    }
}
