package works.orbita.comunidade

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OrbitaViewModel(application: Application) : AndroidViewModel(application) {
    private val api = OrbitaApi()
    private val _state = MutableStateFlow(OrbitaUiState())
    private val voice = VoiceRoomManager(application.applicationContext, scope = viewModelScope)
    private var sessionRefreshJob: Job? = null
    private var authCooldownJob: Job? = null

    private fun startSessionRefresh() {
        sessionRefreshJob?.cancel()
        // Refreshes the session every 30 seconds until it is gone or expired.
        sessionRefreshJob = viewModelScope.launch {
            while (isActive) {
                // Reads the current session on every pass, so signing out ends the loop.
                val session = _state.value.session ?: return@launch
                val result = runCatching { api.refreshSessionIfNeeded(session) }
                result.onSuccess { refreshed ->
                    if (refreshed != session) {
                        _state.value = _state.value.copy(session = refreshed)
                        voice.updateSession(refreshed)
                    }
                }
                // Other failures keep the loop going and are retried after the next delay.
                if (result.exceptionOrNull() is SessionExpiredException) return@launch
                delay(30_000)
            }
        }
    }

    private suspend fun refreshSocial(session: OrbitaSession, includeDirectory: Boolean = true) {
        val socialProfiles = if (includeDirectory) {
            runCatching { api.loadSocialProfiles(session) }.getOrNull()
        } else null
        val friendships = if (includeDirectory) {
            runCatching { api.loadFriendships(session) }.getOrNull()
        } else null
        val directMessages = runCatching { api.loadDirectMessages(session) }.getOrNull()
        val directCall = runCatching { api.loadDirectCalls(session).firstOrNull() }.getOrNull()
        val previousCall = _state.value.directCall
        // A failed or skipped load keeps the earlier list, but directCall is always replaced, so a
        // failed call load clears the call.
        _state.value = _state.value.copy(
            socialProfiles = socialProfiles ?: _state.value.socialProfiles,
            friendships = friendships ?: _state.value.friendships,
            directMessages = directMessages ?: _state.value.directMessages,
            directCall = directCall
        )
        // Joins only on the change into "accepted", so later refreshes that still see the same
        // accepted call do not join it again.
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

    private fun friendlyError(error: Throwable): String = friendlyErrorMessage(error)

    private fun handleAuthFailure(error: Throwable) {
        val wait = authRateLimitRetrySeconds(error)
        // A null wait means the error is not a rate limit.
        if (wait == null) {
            _state.value = _state.value.copy(
                authLoading = false,
                notice = friendlyErrorMessage(error)
            )
        } else {
            startAuthCooldown(wait)
        }
    }

    private fun startAuthCooldown(waitSeconds: Int) {
        // Cancels any earlier countdown so two loops never write authCooldownSeconds at once.
        authCooldownJob?.cancel()
        _state.value = _state.value.copy(
            authLoading = false,
            authCooldownSeconds = waitSeconds,
            notice = authRateLimitMessage(waitSeconds)
        )
        authCooldownJob = viewModelScope.launch {
            var seconds = waitSeconds
            // With waitSeconds 3, shows 3, 2 and 1 for a second each, then 0; a value of zero or
            // less skips straight to 0.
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

    private data class ServerLoadResult(
        val legal: List<LegalDocument> = emptyList(),
        val channels: List<OrbitaChannel> = emptyList(),
        val categories: List<OrbitaCategory> = emptyList(),
        val members: List<ServerMember> = emptyList(),
        val orbitaPlus: Boolean = false
    )
}
