package works.orbita.comunidade

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OrbitaViewModel(application: Application) : AndroidViewModel(application) {
    private val api = OrbitaApi(application)
    private val _state = MutableStateFlow(OrbitaUiState())
    val state: StateFlow<OrbitaUiState> = _state.asStateFlow()
    /**
     * Throws ClassCastException if the application is not an OrbitaApplication.
     */
    private val voice = (application as OrbitaApplication).voiceRoomManager
    val voiceState: StateFlow<VoiceRoomState> = voice.state
    private var pollingJob: Job? = null
    private var activityJob: Job? = null
    private var notificationJob: Job? = null
    private var socialJob: Job? = null
    private var sessionRefreshJob: Job? = null
    private var authCooldownJob: Job? = null

    init {
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime. An expired session drops the user and communities
            // and clears restoring, so the UI returns to sign-in with the error instead of staying
            // on a loading screen.
            api.sessionExpired.collect { expired ->
                if (expired) {
                    _state.update { it.copy(session = null, communities = emptyList(), activeCommunity = null, restoring = false, error = "Sua sessão expirou. Entre novamente para continuar de onde parou.") }
                }
            }
        }
        restore()
    }

    private fun restore() {
        val session = api.savedSession()
        if (session == null) {
            _state.value = _state.value.copy(restoring = false)
            return
        }
        _state.value = _state.value.copy(session = session, restoring = true)
        bootstrap(session)
    }

    /**
     * Does nothing when signed out.
     */
    fun reloadCommunities() {
        _state.value.session?.let(::bootstrap)
    }

    fun signIn(email: String, password: String) {
        val current = _state.value
        // The cooldown check comes before the loading check, so a rate-limited user always sees
        // the wait notice.
        if (current.authCooldownSeconds > 0) return showNotice(authRateLimitMessage(current.authCooldownSeconds))
        if (current.loading) return
        if (!isValidEmail(email) || !isValidPassword(password)) return showNotice("Informe um e-mail válido e uma senha com pelo menos 8 caracteres.")
        // loading is set before launching, so a second tap before the request finishes hits the
        // loading guard and is ignored.
        _state.value = current.copy(loading = true, notice = null)
        viewModelScope.launch {
            // restoring stays true after sign-in until bootstrap loads the communities.
            runCatching { api.signIn(email, password) }
                .onSuccess { session -> _state.value = _state.value.copy(session = session, loading = false, restoring = true); bootstrap(session) }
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
            runCatching { api.signUp(name, email, password, invite) }
                .onSuccess { verificationMessage ->
                    val session = api.savedSession()
                    if (session != null) {
                        _state.value = _state.value.copy(session = session, loading = false, notice = verificationMessage)
                        bootstrap(session)
                    } else {
                        _state.value = _state.value.copy(loading = false, notice = verificationMessage, authMode = "signin")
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
                    // The same notice is shown whether or not the e-mail is registered.
                    _state.value = _state.value.copy(
                        loading = false,
                        authMode = "signin",
                        notice = "Se o e-mail estiver cadastrado, o link de recuperação chegará em instantes."
                    )
                }
                .onFailure(::handleAuthFailure)
        }
    }

    fun setAuthMode(mode: String) {
        _state.value = _state.value.copy(authMode = mode, notice = null)
    }

}
