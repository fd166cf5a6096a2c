package works.orbita.comunidade

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class OrbitaViewModel(application: Application) : AndroidViewModel(application) {
    private val api = OrbitaApi(application)
    private val voice = VoiceRoomManager(application)
    private val _state = MutableStateFlow(OrbitaUiState())
    private var pollingJob: Job? = null

    private fun bootstrap(session: OrbitaSession) {
        viewModelScope.launch {
            // Bootstrap uses the refreshed session. If the refresh or the bootstrap call fails,
            // the failure branch runs.
            runCatching { api.refreshSessionIfNeeded(session).let { it to api.bootstrap(it) } }
                .onSuccess { (refreshedSession, data) ->
                    val firstServer = data.servers.firstOrNull()
                    _state.value = _state.value.copy(
                        isLoading = false,
                        session = refreshedSession,
                        profile = data.profile,
                        servers = data.servers,
                        activeServer = firstServer,
                        isServerLoading = false
                    )
                    voice.updateSession(refreshedSession)
                    startSessionRefresh()
                    startNotificationPolling()
                    startSocialPolling()
                    // loadServer reads the session from _state, so it must run after the state
                    // update above; run earlier, it would find no session and return.
                    firstServer?.let { loadServer(it) }
                }.onFailure { error ->
                    api.saveSession(null)
                    // Replaces the whole state, dropping any profile and servers.
                    _state.value = OrbitaUiState(isLoading = false, error = "Sua sessão expirou. Entre novamente.")
                    // The expired-session message is swapped for the configuration message only
                    // when the error text mentions "API key". The saved session is cleared in both
                    // cases.
                    if (error.message?.contains("API key", ignoreCase = true) == true) {
                        _state.value = _state.value.copy(error = "O aplicativo não recebeu a configuração segura do servidor.")
                    }
                }
        }
    }

    fun selectServer(server: OrbitaServer) {
        // Choosing the active server again does nothing, so its channels and messages are not
        // cleared and reloaded.
        if (_state.value.activeServer?.id == server.id) return
        pollingJob?.cancel()
        _state.value = _state.value.copy(
            activeServer = server,
            channels = emptyList(),
            categories = emptyList(),
            activeChannel = null,
            messages = emptyList(),
            members = emptyList(),
            legalDocuments = emptyList(),
            hasOrbitaPlus = false,
            directConversations = emptyList(),
            activeDirectMessage = null,
            directMessages = emptyList(),
            destination = AppDestination.Chat
        )
        loadServer(server)
    }

    private fun loadServer(server: OrbitaServer) {
        // Without a session nothing loads, and isServerLoading stays unchanged.
        val session = _state.value.session ?: return
        voice.observeServerLobby(session, server.id)
        viewModelScope.launch {
            _state.value = _state.value.copy(isServerLoading = true)
            runCatching {
                // Pending legal documents must be accepted before the server content is loaded.
                val requiredLegal = api.loadRequiredLegalDocuments(session, server.id)
                if (requiredLegal.isNotEmpty()) {
                    // Returns early so channels, categories and members are not fetched while
                    // legal documents are pending.
                    return@runCatching ServerLoadResult(legal = requiredLegal)
                }
                ServerLoadResult(
                    channels = api.loadChannels(session, server.id),
                    categories = api.loadCategories(session, server.id),
                    members = api.loadMembers(session, server.id),
                    // A failed Orbita Plus lookup counts as no Orbita Plus.
                    orbitaPlus = runCatching { api.communityHasOrbitaPlus(session, server.id) }.getOrDefault(false)
                )
            }.onSuccess { data ->
                if (data.legal.isNotEmpty()) {
                    // Members and hasOrbitaPlus keep their current values here.
                    _state.value = _state.value.copy(
                        isServerLoading = false,
                        channels = emptyList(),
                        categories = emptyList(),
                        activeChannel = null,
                        legalDocuments = data.legal
                    )
                    return@onSuccess
                }
                // Prefers the first "text" channel, else the first channel of any type. For
                // example, [voice, text] selects the text channel.
                val firstChannel = data.channels.firstOrNull { it.type == "text" } ?: data.channels.firstOrNull()
                _state.value = _state.value.copy(
                    isServerLoading = false,
                    channels = data.channels,
                    categories = data.categories,
                    activeChannel = firstChannel,
                    members = data.members,
                    hasOrbitaPlus = data.orbitaPlus,
                    legalDocuments = emptyList()
                )
                firstChannel?.let { selectChannel(it) }
            }.onFailure {
                _state.value = _state.value.copy(isServerLoading = false, error = friendlyError(it))
            }
        }
    }

}
