package works.orbita.comunidade

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OrbitaViewModel(
    application: Application,
    private val api: OrbitaApi = SupabaseOrbitaApi(),
) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(OrbitaUiState())

    private var pollingJob: Job? = null

    fun selectChannel(channel: OrbitaChannel) {
        // Separators are not selectable, so the current channel, messages and polling stay as they
        // are.
        if (channel.type == "separator") return

        // Only one channel is polled at a time, so the previous loop stops before the switch.
        pollingJob?.cancel()
        _state.value = _state.value.copy(
            activeChannel = channel,
            messages = emptyList(),
            activeDestination = AppDestination.Chat,
        )

        // Other channel types open the chat with an empty list and no loading.
        if (channel.type == "text" || channel.type == "announcement" || channel.type == "forum") {
            // Without a session the channel still switches but nothing loads.
            val currentSession = _state.value.session ?: return
            // Poll the channel every 3 seconds; only a failure of the first load is reported.
            pollingJob = viewModelScope.launch {
                var firstLoad = true
                while (isActive) {
                    val loadResult = runCatching {
                        api.loadMessages(currentSession, channel.id)
                    }
                    loadResult.onSuccess { serverMessages ->
                        if (_state.value.activeChannel?.id == channel.id) {
                            _state.value = _state.value.copy(messages = serverMessages, membersLoading = false)
                        }
                    }
                    loadResult.onFailure { error ->
                        if (firstLoad) showNotice(friendlyError(error))
                    }
                    // Cleared after the first attempt whether it succeeded or not, so later
                    // failures stay silent.
                    firstLoad = false
                    delay(3_000)
                }
            }
        }
    }

    fun sendMessage(content: String) {
        val currentState = _state.value
        val currentSession = currentState.session ?: return
        val currentChannel = currentState.activeChannel ?: return
        // The sending flag blocks a second send until this one finishes.
        if (content.isBlank() || currentState.sending || currentChannel.type == "voice") return

        viewModelScope.launch {
            _state.value = _state.value.copy(sending = true, error = null)
            val mentions = buildMessageMentions(content.trim(), currentState.members)
            val result = runCatching {
                api.sendMessage(currentSession, currentChannel.id, content, mentions)
            }
            result.onSuccess { saved ->
                val profile = _state.value.profile
                _state.value = _state.value.copy(
                    messages = (_state.value.messages + saved.copy(profiles = profile)).distinctBy { it.id },
                    sending = false,
                )
            }
            result.onFailure { error ->
                _state.value = _state.value.copy(sending = false, error = friendlyError(error))
            }
        }
    }

    fun openProfile() {
        _state.value = _state.value.copy(
            activeDestination = AppDestination.Profile,
        )
        loadOwnedItems()
    }

    fun openMembers() {
        val currentState = _state.value
        val currentSession = currentState.session ?: return
        val server = currentState.activeServer ?: return
        _state.value = _state.value.copy(
            activeDestination = AppDestination.Members,
            membersLoading = true,
            error = null,
        )
        viewModelScope.launch {
            runCatching { api.loadMembers(currentSession, server.id) }
                .onSuccess { members ->
                    if (_state.value.activeServer?.id == server.id) {
                        _state.value = _state.value
                            .copy(members = members, membersLoading = false)
                    }
                }
                .onFailure { error ->
                    _state.value = _state.value
                        .copy(membersLoading = false, error = friendlyError(error))
                }
        }
    }

}
