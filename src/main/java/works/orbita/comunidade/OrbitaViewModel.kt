/*
 * Holds the whole screen state of the community app in one StateFlow and changes it only through
 * copy updates, so every screen reads one snapshot. Sign-in or a saved session leads to bootstrap,
 * which loads the profile and servers and starts the session, notification and social polling
 * loops. It then loads the first server and selects its first channel, which starts message
 * polling. Voice calls and voice activities go through the application's voice room manager and a
 * foreground VoiceCallService. The manager's state is watched so that errors and disconnects made
 * outside the app show up here. Each loop lives in its own Job field, so starting a loop again
 * cancels the previous one, and logout cancels all of the data loops.
 */
package works.orbita.comunidade

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Screens call the public methods, which check the current snapshot, write an immediate state
 * change and then launch the network work in viewModelScope, so that work is cancelled when the
 * view model is cleared.
 */
class OrbitaViewModel(application: Application) : AndroidViewModel(application) {
    private val api = OrbitaApi(application)
    /**
     * The single source of truth for the UI; every change replaces the whole value with a copy, so
     * fields not named in a copy keep their previous values.
     */
    private val _state = MutableStateFlow(OrbitaUiState())
    val state: StateFlow<OrbitaUiState> = _state.asStateFlow()
    /**
     * The voice manager comes from the application object, not from this view model, so its room
     * can outlive this view model and be shared with other components that hold the application.
     */
    private val voice = (application as OrbitaApplication).voiceRoomManager
    val voiceState: StateFlow<VoiceRoomState> = voice.state
    /**
     * Message polling for the active channel; it is replaced on each channel or server switch.
     */
    private var pollingJob: Job? = null
    /**
     * The activity polling loop started by joinVoice; it is cancelled whenever the shown activity
     * is dropped.
     */
    private var activityJob: Job? = null
    private var notificationJob: Job? = null
    private var socialJob: Job? = null
    private var sessionRefreshJob: Job? = null
    private var authCooldownJob: Job? = null
    /**
     * The last voice error seen, so that the same error arriving in repeated voice states is shown
     * only once.
     */
    private var lastVoiceError: String? = null

    init {
        // Every voice state emission is mirrored into this view model's notices and activity
        // state; see syncMobilePresence.
        viewModelScope.launch { voice.state.collect { syncMobilePresence(it) } }
        viewModelScope.launch {
            api.sessionExpired.collect { expired ->
                if (expired) {
                    // An expired session clears the session and server data but keeps other
                    // fields, such as channels and messages, until they are next overwritten.
                    _state.update { it.copy(session = null, servers = emptyList(), activeServer = null, restoring = false, notice = "Sua sessão expirou. Entre novamente para continuar de onde parou.") }
                }
            }
        }
        // Runs last in init, after both collectors are launched.
        restore()
    }

    /**
     * With no saved session, only the restoring flag is cleared and the sign-in screen can show;
     * otherwise the saved session is shown at once while bootstrap confirms it.
     */
    private fun restore() {
        val session = api.savedSession()
        if (session == null) {
            _state.value = _state.value.copy(restoring = false)
            return
        }
        _state.value = _state.value.copy(session = session, restoring = true)
        bootstrap(session)
    }

    fun reloadCommunities() {
        // Does nothing when signed out; when signed in, it reruns the full bootstrap, which also
        // restarts the polling loops.
        _state.value.session?.let(::bootstrap)
    }

    fun signIn(email: String, password: String) {
        val current = _state.value
        // The guards run in order: an active rate-limit cooldown, then a request already in
        // flight, then input checks. For example, with 12 seconds of cooldown left, only the
        // cooldown message is shown.
        if (current.authCooldownSeconds > 0) return showNotice(authRateLimitMessage(current.authCooldownSeconds))
        if (current.loading) return
        if (!isValidEmail(email) || !isValidPassword(password)) return showNotice("Informe um e-mail válido e uma senha com pelo menos 8 caracteres.")
        _state.value = current.copy(loading = true, notice = null)
        viewModelScope.launch {
            runCatching { api.signIn(email, password) }
                .onSuccess { session -> api.saveSession(session); _state.value = _state.value.copy(session = session, loading = false, restoring = true); bootstrap(session) }
                .onFailure(::handleAuthFailure)
        }
    }

    fun signUp(name: String, email: String, password: String, invite: String) {
        val current = _state.value
        if (current.authCooldownSeconds > 0) return showNotice(authRateLimitMessage(current.authCooldownSeconds))
        if (current.loading) return
        if (name.isBlank() || !isValidEmail(email) || !isValidPassword(password) || invite.isBlank()) return showNotice("Preencha nome, convite, e-mail e uma senha com pelo menos 8 caracteres.")
        _state.value = current.copy(loading = true, notice = null)
        viewModelScope.launch {
            runCatching { api.signUp(invite, name, email, password) }
                .onSuccess { verificationMessage ->
                    val session = api.savedSession()
                    if (session != null) {
                        _state.value = _state.value.copy(session = session, loading = false, notice = verificationMessage)
                        bootstrap(session)
                    } else {
                        // With no session, the user is sent back to sign-in and flagged as pending
                        // reconfirmation, and the returned message is shown.
                        _state.value = _state.value.copy(loading = false, notice = verificationMessage, authMode = "signin", authPendingReconfirmation = true)
                    }
                }
                .onFailure(::handleAuthFailure)
        }
    }

    fun resetPassword(email: String) {
        val current = _state.value
        if (current.authCooldownSeconds > 0) return showNotice(authRateLimitMessage(current.authCooldownSeconds))
        if (current.loading) return
        if (email.isBlank()) return showNotice("Informe seu e-mail.")
        _state.value = current.copy(loading = true, notice = null)
        viewModelScope.launch {
            runCatching { api.requestPasswordReset(email) }
                .onSuccess {
                    // The same neutral message is shown whether or not the address exists; only a
                    // failed request goes to handleAuthFailure.
                    _state.value = _state.value.copy(
                        loading = false,
                        authMode = "signin",
                        notice = "Se o e-mail estiver cadastrado, o link de recuperação chegará em instantes."
                    )
                }
                .onFailure(::handleAuthFailure)
        }
    }

    /**
     * Switching modes clears any notice, so an error from one form is not shown on another.
     */
    fun setAuthMode(mode: String) {
        _state.value = _state.value.copy(authMode = mode, notice = null)
    }

    private fun bootstrap(session: OrbitaSession) {
        viewModelScope.launch {
            // The session is refreshed first and the refreshed one is used for the bootstrap call;
            // either failure lands in onFailure.
            runCatching { api.refreshSessionIfNeeded(session).let { it to api.bootstrap(it) } }
                .onSuccess { (refreshedSession, data) ->
                    val firstServer = data.servers.firstOrNull()
                    _state.value = _state.value.copy(
                        restoring = false,
                        session = refreshedSession,
                        profile = data.profile,
                        servers = data.servers,
                        activeServer = firstServer,
                        loading = false
                    )
                    // The voice manager gets the refreshed session before any loop starts, so
                    // calls use current credentials.
                    voice.updateSession(refreshedSession)
                    startSessionRefresh()
                    startNotificationPolling()
                    startSocialPolling()
                    firstServer?.let { loadServer(it) }
                }.onFailure { error ->
                    api.saveSession(null)
                    // The whole state is replaced, not copied, so every loaded field is dropped
                    // together with the saved session.
                    _state.value = OrbitaUiState(restoring = false, notice = "Sua sessão expirou. Entre novamente.")
                    // A failure message mentioning "API key" replaces the expiry notice with the
                    // configuration notice.
                    if (error.message?.contains("API key", ignoreCase = true) == true) {
                        _state.value = _state.value.copy(notice = "O aplicativo não recebeu a configuração segura do servidor.")
                    }
                }
        }
    }

    fun selectServer(server: OrbitaServer) {
        // Selecting the server that is already active is ignored, so its loaded channels and
        // messages stay.
        if (_state.value.activeServer?.id == server.id) return
        // The old channel's poller is stopped before the state is cleared, so it cannot write
        // messages into the new server.
        pollingJob?.cancel()
        _state.value = _state.value.copy(
            activeServer = server,
            channels = emptyList(),
            categories = emptyList(),
            activeChannel = null,
            messages = emptyList(),
            members = emptyList(),
            pendingLegalDocuments = emptyList(),
            orbitaPlusActive = false,
            selectedDirectUserId = null,
            directMessages = emptyList(),
            destination = AppDestination.Chat
        )
        // The lists were emptied above, so the UI shows an empty server until loadServer fills it.
        loadServer(server)
    }

    private fun loadServer(server: OrbitaServer) {
        // Without a session nothing loads, and loading stays unchanged.
        val session = _state.value.session ?: return
        // The lobby is observed at once, outside the coroutine, so it switches even while the
        // content below is still loading.
        voice.observeServerLobby(session, server.id)
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true)
            // Channels, categories and members are fetched one after another; a failure in any of
            // them fails the whole load and only the notice changes.
            runCatching {
                // Pending legal documents must be accepted before the server content is loaded.
                val requiredLegal = api.loadRequiredLegalDocuments(session, server.id)
                if (requiredLegal.isNotEmpty()) {
                    // An early return from the lambda skips every content request below.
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
                    // Members and orbitaPlusActive keep their current values here.
                    _state.value = _state.value.copy(
                        loading = false,
                        channels = emptyList(),
                        categories = emptyList(),
                        activeChannel = null,
                        pendingLegalDocuments = data.legal
                    )
                    return@onSuccess
                }
                // A text channel is preferred, and otherwise the first channel of any type is
                // used. For example, [voice "Lobby", text "geral"] opens "geral", and [voice
                // "Lobby"] alone opens "Lobby".
                val firstChannel = data.channels.firstOrNull { it.type == "text" } ?: data.channels.firstOrNull()
                _state.value = _state.value.copy(
                    loading = false,
                    channels = data.channels,
                    categories = data.categories,
                    activeChannel = firstChannel,
                    members = data.members,
                    orbitaPlusActive = data.orbitaPlus,
                    pendingLegalDocuments = emptyList()
                )
                // selectChannel starts message polling only for text-like channels, so a voice
                // first channel is selected without polling.
                firstChannel?.let { selectChannel(it) }
            }.onFailure {
                _state.value = _state.value.copy(loading = false, notice = friendlyErrorMessage(it))
            }
        }
    }

    fun selectChannel(channel: OrbitaChannel) {
        // Separators are list dividers here and are never selected.
        if (channel.type == "separator") return

        pollingJob?.cancel()
        // Messages are cleared at once, so the previous channel's messages are not shown under the
        // new channel.
        _state.value = _state.value.copy(
            activeChannel = channel,
            messages = emptyList(),
            destination = AppDestination.Chat,
        )

        if (channel.type == "text" || channel.type == "announcement" || channel.type == "forum") {
            // Voice channels and other types stop after the state change and get no poller.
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
                            // A successful load replaces the whole message list with the server's
                            // copy and also clears a loading flag left over from loadServer.
                            _state.value = _state.value.copy(messages = serverMessages, loading = false)
                        }
                    }
                    loadResult.onFailure { error ->
                        if (firstLoad) showNotice(friendlyErrorMessage(error))
                    }
                    firstLoad = false
                    delay(3_000)
                }
            }
        }
    }

    /** The returned job completes once the message is saved; a failed send cancels it. */
    fun sendMessage(content: String): Job {
        // A standalone Job that is not tied to any coroutine; the code below completes or cancels
        // it by hand.
        val sent = Job()
        val currentState = _state.value
        // On every guard return the job is handed back untouched, so it never completes and a
        // Job.onSuccess block on it does not run.
        val currentSession = currentState.session ?: return sent
        val currentChannel = currentState.activeChannel ?: return sent
        // Only one send runs at a time, and voice channels take no text.
        if (content.isBlank() || currentState.sending || currentChannel.type == "voice") return sent

        viewModelScope.launch {
            _state.value = _state.value.copy(sending = true, notice = null)
            // Mentions are built from the trimmed text and the member list of the snapshot taken
            // when the send began.
            val mentions = buildMessageMentions(content.trim(), currentState.members)
            val result = runCatching {
                // The content is sent as typed, without trimming.
                api.sendMessage(currentSession, currentChannel.id, content, mentions)
            }
            result.onSuccess { saved ->
                val profile = _state.value.profile
                _state.value = _state.value.copy(
                    messages = (_state.value.messages + saved.copy(author = profile)).distinctBy { it.id },
                    sending = false,
                )
                sent.complete()
            }
            result.onFailure { error ->
                _state.value = _state.value.copy(sending = false, notice = friendlyErrorMessage(error))
                sent.cancel()
            }
        }
        return sent
    }

    fun openProfile() {
        _state.value = _state.value.copy(
            destination = AppDestination.Profile,
        )
        loadOwnedItems()
    }

    fun openMembers() {
        val currentState = _state.value
        // Needs both a session and an active server; otherwise nothing changes, not even the
        // destination.
        val currentSession = currentState.session ?: return
        val server = currentState.activeServer ?: return
        _state.value = _state.value.copy(
            destination = AppDestination.Members,
            loading = true,
            notice = null,
        )
        viewModelScope.launch {
            runCatching { api.loadMembers(currentSession, server.id) }
                .onSuccess { members ->
                    if (_state.value.activeServer?.id == server.id) {
                        _state.value = _state.value
                            .copy(members = members, loading = false)
                    }
                }
                .onFailure { error ->
                    _state.value = _state.value
                        .copy(loading = false, notice = friendlyErrorMessage(error))
                }
        }
    }

    fun openEvents() {
        val current = _state.value
        val session = current.session ?: return
        val serverId = current.activeServer?.id ?: return
        // The screen switches right away with loading set, before the events arrive.
        _state.value = current.copy(destination = AppDestination.Events, loading = true, notice = null)
        viewModelScope.launch {
            runCatching { api.loadEvents(session, serverId) }
                // Events are only applied if the same server is still active.
                .onSuccess { events -> if (_state.value.activeServer?.id == serverId) _state.value = _state.value.copy(loading = false, events = events) }
                .onFailure { error -> _state.value = _state.value.copy(loading = false, notice = friendlyErrorMessage(error)) }
        }
    }

    /**
     * These three only change the destination and load nothing.
     */
    fun openChat() { _state.value = _state.value.copy(destination = AppDestination.Chat) }
    fun openNotifications() { _state.value = _state.value.copy(destination = AppDestination.Notifications) }
    fun openDirectMessages() { _state.value = _state.value.copy(destination = AppDestination.DirectMessages) }

    fun selectDirectUser(userId: String?) {
        // A null user clears the selection but still opens the direct messages screen.
        _state.value = _state.value.copy(selectedDirectUserId = userId, destination = AppDestination.DirectMessages)
        val session = _state.value.session ?: return
        if (userId == null) return

        viewModelScope.launch {
            // A failed read mark is ignored, and the social refresh runs either way.
            runCatching { api.markDirectMessagesRead(session, userId) }
            // A full refresh, directory included, so the read state and thread are current.
            refreshSocial(session)
        }
    }

    fun sendDirectMessage(content: String) {
        val current = _state.value
        val session = current.session ?: return
        val targetUserId = current.selectedDirectUserId ?: return
        // Shares the sending flag with channel messages, so a pending channel send also blocks
        // this one.
        if (content.isBlank() || current.sending) return

        viewModelScope.launch {
            _state.value = _state.value.copy(sending = true, notice = null)
            runCatching { api.sendDirectMessage(session, targetUserId, content.trim()) }
                .onSuccess { message ->
                    _state.value = _state.value.copy(
                        sending = false,
                        directMessages = (_state.value.directMessages + message).distinctBy { it.id },
                    )
                }
                .onFailure { error -> _state.value = _state.value.copy(sending = false, notice = friendlyErrorMessage(error)) }
        }
    }

    fun friendAction(targetUserId: String, action: String) {
        val session = _state.value.session ?: return
        viewModelScope.launch {
            runCatching { api.friendAction(session, targetUserId, action) }
                .onSuccess { refreshSocial(session) }
                .onFailure { error -> showNotice(friendlyErrorMessage(error)) }
        }
    }

    fun startDirectCall(targetUserId: String, kind: String) {
        val current = _state.value
        val session = current.session ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, notice = null)
            val result = runCatching { api.startDirectCall(session, targetUserId, kind) }
            result.onSuccess { call ->
                _state.value = _state.value.copy(directCall = call, loading = false)
            }.onFailure {
                _state.value = _state.value.copy(
                    loading = false,
                    notice = friendlyErrorMessage(it)
                )
            }
        }
    }

    fun directCallAction(action: String) {
        val current = _state.value
        val session = current.session ?: return
        // Needs a call in state; without one the action is not sent.
        val call = current.directCall ?: return
        viewModelScope.launch {
            val result = runCatching { api.directCallAction(session, call.id, action) }
            result.onSuccess { updated ->
                if (updated.status == "accepted") {
                    _state.value = _state.value.copy(
                        directCall = updated,
                        destination = AppDestination.DirectMessages
                    )
                    joinDirectCall(updated)
                } else {
                    // Voice is left only if the room is in this very call, so a channel voice
                    // session is not cut by declining a different call.
                    if (voice.state.value.directCallId == updated.id) {
                        leaveVoice()
                    }
                    // directCall is cleared after the voice leave, for any non-accepted status.
                    _state.value = _state.value.copy(directCall = null)
                }
            }.onFailure { showNotice(friendlyErrorMessage(it)) }
        }
    }

    fun openNotification(notification: OrbitaNotification) {
        val session = _state.value.session ?: return
        viewModelScope.launch {
            // The notification is shown as read locally even if the server call fails.
            runCatching { api.markNotificationRead(session, notification.id) }
            _state.value = _state.value.copy(
                notifications = _state.value.notifications.map {
                    if (it.id == notification.id) it.copy(read = true) else it
                }
            )
            // A notification for another known server switches to that server and stops there, so
            // its channel lookup below runs only against the active server's channels.
            val targetServer = _state.value.servers.firstOrNull { it.id == notification.serverId }
            if (targetServer != null && targetServer.id != _state.value.activeServer?.id) {
                selectServer(targetServer)
                return@launch
            }
            // If no channel matches, nothing else happens beyond the read mark.
            _state.value.channels.firstOrNull { it.id == notification.channelId }?.let { selectChannel(it) }
        }
    }

    fun acceptTerms() {
        val current = _state.value
        val session = current.session ?: return
        val server = current.activeServer ?: return
        // Nothing to accept, or an acceptance already running, means no request.
        if (current.pendingLegalDocuments.isEmpty() || current.acceptingTerms) return
        // The documents are taken from this snapshot, so exactly the documents shown are accepted.
        val documents = current.pendingLegalDocuments
        viewModelScope.launch {
            _state.value = _state.value.copy(acceptingTerms = true, notice = null)
            val result = runCatching {
                api.acceptLegalDocuments(
                    session = session,
                    serverId = server.id,
                    documentIds = documents.map { it.id }
                )
            }
            result.onSuccess {
                _state.value = _state.value.copy(
                    pendingLegalDocuments = emptyList(),
                    acceptingTerms = false
                )
                // Reloads the same server; if more documents are now required, loadServer shows
                // them again.
                loadServer(server)
            }.onFailure {
                _state.value = _state.value.copy(
                    acceptingTerms = false,
                    notice = friendlyErrorMessage(it)
                )
            }
        }
    }

    fun updateProfile(displayName: String, headline: String) {
        val session = _state.value.session ?: return
        // Only the display name must be non-blank; an empty headline is sent as is.
        if (displayName.isBlank()) {
            showNotice("O nome de exibição não pode ficar vazio.")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(isSaving = true, notice = null)
            runCatching { api.updateProfile(session, displayName, headline) }
                .onSuccess { profile ->
                    _state.value = _state.value.copy(profile = profile, isSaving = false, notice = "Perfil atualizado.")
                }
                .onFailure { _state.value = _state.value.copy(isSaving = false, notice = friendlyErrorMessage(it)) }
        }
    }

    /**
     * authCooldownJob is not cancelled, so a running sign-in cooldown keeps counting after logout.
     */
    fun logout() {
        pollingJob?.cancel()
        notificationJob?.cancel()
        socialJob?.cancel()
        activityJob?.cancel()
        sessionRefreshJob?.cancel()
        voice.stopObservingServerLobby()
        // leaveVoice runs before the session and state are cleared, because it reads the session
        // and the activity from the current state to tell the server the user left.
        leaveVoice()
        api.saveSession(null)
        // A fresh state with restoring off shows the sign-in screen, not the restore spinner.
        _state.value = OrbitaUiState(restoring = false)
    }

    fun joinVoice() {
        val current = _state.value
        val session = current.session ?: return
        val profile = current.profile ?: return
        // Only a voice channel can be joined; other channel types return quietly.
        val channel = current.activeChannel?.takeIf { it.type == "voice" } ?: return
        // The microphone permission and foreground service come first; if either fails, no
        // activity is left and no room is joined.
        if (!startVoiceService(channel.name)) return
        // An activity in a different channel is dropped before the new room is joined.
        leaveCurrentActivityIfNeeded(session, channel.id)
        voice.join(session, profile, channel)
        // Activity polling is keyed to this channel id, not to whatever channel becomes active
        // later.
        startActivityPolling(channel.id)
    }

    private fun joinDirectCall(call: OrbitaDirectCall) {
        val current = _state.value
        val session = current.session ?: return
        val profile = current.profile ?: return
        // The peer is whichever side of the call is not the signed-in user.
        val peerId = if (call.callerId == session.userId) call.calleeId else call.callerId
        val peer = current.socialProfiles.find { it.id == peerId }
        // The peer comes from the social directory; if it has not loaded yet, a generic name is
        // used for the room and the service.
        val name = peer?.displayName ?: "Chamada direta"
        if (!startVoiceService(name)) return
        // A direct call has no voice activity, so activity polling and any shown activity are
        // dropped.
        activityJob?.cancel()
        _state.value = _state.value.copy(
            activitySession = null,
            activityParticipants = emptyList(),
        )
        voice.joinDirect(session, profile, call.id, name)
    }

    /**
     * Returns true only if the microphone permission is granted and the foreground service start
     * does not throw; every false result also sets a notice.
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
                    .putExtra(VoiceCallService.EXTRA_CHANNEL, channelName),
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
        // The server leave is fire-and-forget and its failure is ignored; the local state below is
        // cleared without waiting for it.
        if (session != null && activity != null) viewModelScope.launch { runCatching { api.leaveVoiceActivity(session, activity.id) } }
        _state.value = current.copy(activitySession = null, activityParticipants = emptyList(), activityBusy = false)
        // The room is left before the service is stopped.
        voice.leave()
        getApplication<Application>().stopService(Intent(getApplication<Application>(), VoiceCallService::class.java))
    }

    fun launchActivity() {
        val current = _state.value
        val session = current.session ?: return
        // An activity can only be launched in a channel whose room is connected, so a direct call,
        // which sets no channel id here, cannot launch one.
        val channelId = voice.state.value.channelId?.takeIf { voice.state.value.connected } ?: return
        if (current.activityBusy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(activityBusy = true, notice = null)
            runCatching { api.launchVoiceActivity(session, channelId) }
                .onSuccess {
                    _state.value = _state.value.copy(activitySession = it, activityBusy = false)
                    // Reloads right away instead of waiting for the next poll, so participants
                    // show up at once.
                    refreshActivity(session, channelId)
                }
                .onFailure { _state.value = _state.value.copy(activityBusy = false, notice = friendlyErrorMessage(it)) }
        }
    }

    /**
     * Runs through mutateActivity, so it shares the busy guard and the refresh after success.
     */
    fun joinActivity() = mutateActivity { session, activity -> api.joinVoiceActivity(session, activity.id) }

    fun leaveActivity() {
        val before = _state.value
        val session = before.session ?: return
        val activitySession = before.activitySession ?: return
        val channelId = activitySession.channelId
        // One activity request at a time; while busy, the request is ignored without a notice.
        if (before.activityBusy) return

        viewModelScope.launch {
            _state.value = _state.value.copy(activityBusy = true, notice = null)
            // The state is not cleared here; the refresh below replaces the activity with whatever
            // the server now reports for the channel.
            val error = runCatching { api.leaveVoiceActivity(session, activitySession.id) }.exceptionOrNull()
            if (error == null) {
                _state.value = _state.value.copy(activityBusy = false)
                refreshActivity(session, channelId)
            }
            if (error != null) {
                _state.value = _state.value.copy(activityBusy = false, notice = friendlyErrorMessage(error))
            }
        }
    }

    /**
     * Shared runner for activity changes that return the new activity: it checks session, activity
     * and busy, marks busy, applies the result and refreshes the channel's activity, or shows the
     * error.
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
            _state.value = _state.value.copy(activityBusy = true, notice = null)
            // The session and activity come from the snapshot taken before launch, not from the
            // state when the request runs.
            val result = runCatching { block(session, activitySession) }
            val next = result.getOrNull()
            if (next != null) {
                _state.value =
                    _state.value.copy(activityBusy = false, activitySession = next)
                // The refresh uses the returned activity's channel, which may differ from the
                // snapshot's.
                refreshActivity(session, next.channelId)
            }
            val error = result.exceptionOrNull()
            if (error != null) {
                _state.value =
                    _state.value.copy(activityBusy = false, notice = friendlyErrorMessage(error))
            }
        }
    }

    /**
     * The cell index goes to the server unchecked; any range rule is the server's.
     */
    fun moveActivity(cell: Int) = mutateActivity { session, activity -> api.moveVoiceActivity(session, activity.id, cell) }
    fun restartActivity() = mutateActivity { session, activity -> api.restartVoiceActivity(session, activity.id) }

    fun endActivity() {
        val before = _state.value
        val session = before.session ?: return
        val activitySession = before.activitySession ?: return
        if (before.activityBusy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(activityBusy = true, notice = null)
            // Unlike leaveActivity, success clears the activity locally and does not refresh.
            val error = runCatching { api.endVoiceActivity(session, activitySession.id) }.exceptionOrNull()
            if (error == null) {
                _state.value = _state.value.copy(
                    activityBusy = false,
                    activitySession = null,
                    activityParticipants = emptyList(),
                )
            }
            if (error != null) {
                _state.value = _state.value.copy(activityBusy = false, notice = friendlyErrorMessage(error))
            }
        }
    }

    private fun startActivityPolling(channelId: String) {
        activityJob?.cancel()
        activityJob = viewModelScope.launch {
            // Polls every 2 seconds and stops on its own once the session is gone; failures inside
            // refreshActivity are silent.
            while (isActive) {
                val session = _state.value.session ?: break
                refreshActivity(session, channelId)
                delay(2_000)
            }
        }
    }

    private suspend fun refreshActivity(session: OrbitaSession, channelId: String) {
        // A failed activity lookup returns early and leaves the shown activity unchanged; a null
        // result means the channel has no activity.
        val currentActivity = runCatching { api.loadVoiceActivity(session, channelId) }.getOrElse { return }
        val participants: List<OrbitaActivityParticipant> = if (currentActivity == null) {
            emptyList()
        } else {
            // Keeps the participants already shown when reloading them fails for the same activity.
            runCatching { api.loadVoiceActivityParticipants(session, currentActivity.id) }
                .getOrElse {
                    // For example, if activity "a1" is shown and its participant request fails,
                    // the old list stays; for a new activity id, an empty list is used.
                    if (_state.value.activitySession?.id == currentActivity.id) _state.value.activityParticipants else emptyList()
                }
        }

        // Results are applied only while the voice room is still in this channel and not in a
        // direct call, so a late response cannot bring back an activity after a switch or a leave.
        if (voice.state.value.channelId == channelId && voice.state.value.directCallId == null) {
            _state.value = _state.value.copy(
                activitySession = currentActivity,
                activityParticipants = participants,
                loading = false
            )
        }
    }

    /**
     * Follows the shared voice room: its error becomes the notice, and a room left outside the app
     * (the notification's "Desconectar") stops the activity shown for it.
     */
    private fun syncMobilePresence(voiceState: VoiceRoomState) {
        // For example, the states error "x", "x", null, "x" show "x" twice: the null resets the
        // memory, so the same error after it counts as new.
        voiceState.error?.takeIf { it != lastVoiceError }?.let(::showNotice)
        lastVoiceError = voiceState.error
        // A room with no channel while an activity is shown means the call ended outside this view
        // model, so the activity is dropped locally with no server call.
        if (voiceState.channelId == null && _state.value.activitySession != null) {
            activityJob?.cancel()
            _state.value = _state.value.copy(activitySession = null, activityParticipants = emptyList(), activityBusy = false)
        }
    }

    private fun leaveCurrentActivityIfNeeded(session: OrbitaSession, nextChannelId: String?) {
        val activity = _state.value.activitySession ?: return
        // Staying in the same channel keeps the activity; any other target, null included, drops
        // it.
        if (activity.channelId == nextChannelId) return
        activityJob?.cancel()
        _state.value = _state.value.copy(
            activitySession = null,
            activityParticipants = emptyList(),
            loading = false
        )
        viewModelScope.launch {
            // The server leave is fire-and-forget, with failures ignored.
            runCatching { api.leaveVoiceActivity(session, activity.id) }
        }
    }

    fun toggleVoiceMute() = voice.toggleMute()

    fun selectAudioOutput(outputId: Int) = voice.selectAudioOutput(outputId)

    fun toggleCamera() = voice.toggleCamera()

    fun startScreenShare(permissionData: Intent) {
        val context = getApplication<Application>()
        // The service is asked to enable screen sharing first, and capture starts 180 ms later in
        // a coroutine; disabling runs in the reverse order.
        ContextCompat.startForegroundService(
            context,
            Intent(context, VoiceCallService::class.java).setAction(VoiceCallService.ACTION_ENABLE_SCREEN_SHARE)
        )
        viewModelScope.launch {
            delay(180)
            voice.startScreenShare(permissionData)
        }
    }

    fun stopScreenShare() {
        // Capture stops before the service is asked to disable screen sharing.
        voice.stopScreenShare()
        val context = getApplication<Application>()
        ContextCompat.startForegroundService(
            context,
            Intent(context, VoiceCallService::class.java).setAction(VoiceCallService.ACTION_DISABLE_SCREEN_SHARE)
        )
    }

    fun setPushToTalk(enabled: Boolean) {
        _state.value = _state.value.copy(pushToTalk = enabled)
        // Turning push-to-talk on mutes at once; turning it off leaves the mute as it is.
        if (enabled) voice.setMuted(true)
    }

    fun setPushToTalkPressed(pressed: Boolean) {
        // Pressed unmutes and released mutes, but only while push-to-talk is on.
        if (_state.value.pushToTalk) voice.setMuted(!pressed)
    }

    fun equipFont(item: OrbitaFontItem?) {
        val session = _state.value.session ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(isSaving = true)
            // A null item sends a null slug.
            runCatching { api.setMyFont(session, item?.slug) }
                .onSuccess {
                    // On success, isSaving is cleared by the reload, together with its notice.
                    loadOwnedItems("Fonte atualizada no seu perfil e nas mensagens.")
                }
                .onFailure {
                    _state.value = _state.value.copy(isSaving = false, notice = friendlyErrorMessage(it))
                }
        }
    }

    fun equipCosmetic(item: OrbitaCosmeticItem) {
        val session = _state.value.session ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(isSaving = true)
            runCatching { api.setMyCosmetic(session, item) }
                .onSuccess {
                    // isSaving stays true until this reload finishes, and the reload then clears it
                    // and shows the message.
                    loadOwnedItems("Visual do perfil atualizado.")
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(isSaving = false, notice = friendlyErrorMessage(error))
                }
        }
    }

    /**
     * Used both to open the profile and to confirm an equip. A failed fonts or cosmetics load
     * becomes an empty list, and the notice is always overwritten, so the default null clears any
     * message.
     */
    private fun loadOwnedItems(notice: String? = null) {
        val session = _state.value.session ?: return
        viewModelScope.launch {
            val fonts = runCatching { api.loadMyFonts(session) }.getOrElse { emptyList() }
            val cosmetics = runCatching { api.loadMyCosmetics(session) }.getOrElse { emptyList() }
            _state.value = _state.value.copy(
                fonts = fonts,
                cosmetics = cosmetics,
                isSaving = false,
                notice = notice,
            )
        }
    }

    /** Polls notifications every 10s while signed in. */
    private fun startNotificationPolling() {
        notificationJob?.cancel()
        notificationJob = viewModelScope.launch {
            while (isActive) {
                val session = _state.value.session ?: break
                // A failed load keeps the previous notifications and the loop keeps running; only
                // a missing session ends it.
                val notifications = runCatching { api.loadNotifications(session) }.getOrNull()
                if (notifications != null) {
                    _state.value = _state.value.copy(notifications = notifications)
                }
                delay(10_000)
            }
        }
    }

    private fun startSocialPolling() {
        socialJob?.cancel()
        socialJob = viewModelScope.launch {
            // Every fourth refresh also reloads the directory.
            var tick = 0
            while (isActive) {
                val session = _state.value.session ?: break
                // With a 2.5 s delay, tick 0, 4, 8 and so on include profiles and friendships,
                // about every 10 seconds, while direct messages and calls reload on every tick.
                val includeDirectory = (tick % 4 == 0)
                refreshSocial(session, includeDirectory)
                val pendingCall = _state.value.directCall
                // An accepted call that the voice room is not in is joined again, for example
                // after the first join failed the permission check.
                if (
                    pendingCall?.status == "accepted" &&
                    voice.state.value.directCallId != pendingCall.id
                ) {
                    joinDirectCall(pendingCall)
                }
                tick++
                delay(2_500L)
            }
        }
    }

    private fun startSessionRefresh() {
        sessionRefreshJob?.cancel()
        // Refreshes the session every 30 seconds until it is gone or expired.
        sessionRefreshJob = viewModelScope.launch {
            while (isActive) {
                // Signing out ends the loop; the session is read fresh on each pass, so it follows
                // any other refresh.
                val session = _state.value.session ?: return@launch
                val result = runCatching { api.refreshSessionIfNeeded(session) }
                result.onSuccess { refreshed ->
                    if (refreshed != session) {
                        _state.value = _state.value.copy(session = refreshed)
                        voice.updateSession(refreshed)
                    }
                }
                // Only SessionExpiredException stops refreshing; any other failure is retried
                // after the usual 30 seconds.
                if (result.exceptionOrNull() is SessionExpiredException) return@launch
                delay(30_000)
            }
        }
    }

    private suspend fun refreshSocial(session: OrbitaSession, includeDirectory: Boolean = true) {
        // Each list keeps its previous value when its load fails or is skipped, because null falls
        // back in the copy below.
        val socialProfiles = if (includeDirectory) {
            runCatching { api.loadSocialProfiles(session) }.getOrNull()
        } else null
        val friendships = if (includeDirectory) {
            runCatching { api.loadFriendships(session) }.getOrNull()
        } else null
        val directMessages = runCatching { api.loadDirectMessages(session) }.getOrNull()
        // Only the first call returned is tracked. A failed lookup also gives null, and unlike the
        // lists, directCall is set to null without a fallback.
        val directCall = runCatching { api.loadDirectCalls(session).firstOrNull() }.getOrNull()
        // Read before the state is overwritten, so the transition below compares old against new.
        val previousCall = _state.value.directCall
        _state.value = _state.value.copy(
            socialProfiles = socialProfiles ?: _state.value.socialProfiles,
            friendships = friendships ?: _state.value.friendships,
            directMessages = directMessages ?: _state.value.directMessages,
            directCall = directCall
        )
        // Joins only when the call first turns accepted, so each 2.5 s refresh does not rejoin an
        // ongoing call.
        if (directCall != null && directCall.status == "accepted" && previousCall?.status != "accepted") {
            joinDirectCall(directCall)
        } else if (directCall == null && previousCall != null && voice.state.value.directCallId == previousCall.id) {
            leaveVoice()
        }
    }

    fun dismissNotice() {
        _state.value = _state.value.copy(notice = null)
    }

    private fun showNotice(message: String) {
        _state.value = _state.value.copy(notice = message)
    }


    private fun handleAuthFailure(error: Throwable) {
        // A rate-limit error gives a wait in seconds; any other error gives null.
        val wait = authRateLimitRetrySeconds(error)
        if (wait == null) {
            _state.value = _state.value.copy(
                loading = false,
                notice = friendlyErrorMessage(error)
            )
        } else {
            // The cooldown also clears loading and shows the rate-limit message.
            startAuthCooldown(wait)
        }
    }

    private fun startAuthCooldown(waitSeconds: Int) {
        // A new rate limit restarts the countdown instead of running two at once.
        authCooldownJob?.cancel()
        _state.value = _state.value.copy(
            loading = false,
            authCooldownSeconds = waitSeconds,
            notice = authRateLimitMessage(waitSeconds)
        )
        // For example, a wait of 3 sets 3, 2 and 1 one second apart, then 0 with the "you can sign
        // in" notice; the auth guards block requests until it reaches 0.
        authCooldownJob = viewModelScope.launch {
            var seconds = waitSeconds
            while (seconds > 0) {
                _state.value = _state.value.copy(authCooldownSeconds = seconds)
                delay(1_000)
                seconds -= 1
            }
            _state.value = _state.value.copy(
                authCooldownSeconds = 0,
                notice = "Você já pode entrar novamente."
            )
        }
    }

    /**
     * The outcome of one server load: either a non-empty legal list alone, or the server content
     * with an empty legal list.
     */
    private data class ServerLoadResult(
        val legal: List<LegalDocument> = emptyList(),
        val channels: List<OrbitaChannel> = emptyList(),
        val categories: List<OrbitaCategory> = emptyList(),
        val members: List<ServerMember> = emptyList(),
        val orbitaPlus: Boolean = false
    )
}

/**
 * A flat summary of an activity in a voice channel, with its participants and whether it can be
 * joined.
 */
data class VoiceActivitySummary(
    val id: String, val communityId: String, val channelId: String, val channelName: String,
    val activityId: String, val status: String, val participantCount: Int, val participants: List<OrbitaActivityParticipant>,
    val canJoin: Boolean, val joinedAt: String, val updatedAt: String,
)

/**
 * One round of an activity: its prompt, placeholders, target positions, items and reveal state.
 */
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
 * Only the section is required; each id defaults to null when the route does not use it.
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

/** Runs [block] once this job completes normally; a cancelled job runs nothing. */
fun Job.onSuccess(block: () -> Unit) {
    /**
     * invokeOnCompletion passes a null cause only on normal completion, so the send job from
     * sendMessage runs the block on complete() and skips it on cancel().
     */
    invokeOnCompletion { if (it == null) block() }
}
