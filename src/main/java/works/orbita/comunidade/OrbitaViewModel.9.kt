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
    private val api: OrbitaApi
    private var socialJob: Job? = null
    private var notificationJob: Job? = null
    private val _state: MutableStateFlow<OrbitaUiState>
    private val voice: VoiceRoomManager

    fun equipCosmetic(item: OrbitaCosmeticItem) {
        val session = _state.value.session ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            runCatching { api.setMyCosmetic(session, item) }
                .onSuccess {
                    // busy stays true until this reload finishes, and the reload then clears it
                    // and shows the message.
                    loadOwnedItems("Visual do perfil atualizado.")
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(busy = false, status = friendlyError(error))
                }
        }
    }

    private fun loadOwnedItems(status: String? = null) {
        val session = _state.value.session ?: return
        viewModelScope.launch {
            // A failed fetch falls back to an empty list, so that owned list is shown as empty
            // rather than stale.
            val fonts = runCatching { api.loadMyFonts(session) }.getOrElse { emptyList() }
            val cosmetics = runCatching { api.loadMyCosmetics(session) }.getOrElse { emptyList() }
            _state.value = _state.value.copy(
                ownedFonts = fonts,
                ownedCosmetics = cosmetics,
                busy = false,
                status = status,
            )
        }
    }

    /** Polls notifications every 10s while signed in. */
    private fun startNotificationPolling() {
        notificationJob?.cancel()
        notificationJob = viewModelScope.launch {
            while (isActive) {
                // Ends the loop on sign-out.
                val session = _state.value.session ?: break
                // On failure the previous notifications stay.
                val notifications = runCatching { api.loadNotifications(session) }.getOrNull()
                if (notifications != null) {
                    _state.value = _state.value.copy(notifications = notifications)
                }
                delay(10_000)
            }
        }
    }

    private fun startSocialPolling() {
        // Cancel first so only one loop polls.
        socialJob?.cancel()
        socialJob = viewModelScope.launch {
            // Every fourth refresh also reloads the directory.
            var tick = 0
            while (isActive) {
                val session = _state.value.session ?: break
                // Ticks 0, 4, 8… include it: the first pass always does, and later ones are at
                // least 10s apart.
                val includeDirectory = (tick % 4 == 0)
                refreshSocial(session, includeDirectory)
                val pendingCall = _state.value.directCall
                // Joins only when the accepted call differs from the one voice already holds, so
                // later ticks don't rejoin the same call every 2.5s.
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

}
