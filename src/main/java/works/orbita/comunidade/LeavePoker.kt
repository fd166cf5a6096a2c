package works.orbita.comunidade

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Notifica a saída da mesa e chama onClose somente após sucesso confirmado. */
internal suspend fun leavePoker(
    onClose: () -> Unit,
    channelId: String,
    clientId: String,
    tokenState: State<String?>,
    closingState: MutableState<Boolean>,
    closeErrorState: MutableState<String?>,
) {
    // The blocking execute runs on the IO dispatcher. Any thrown exception or non-2xx response
    // counts as not having left, and use closes the response.
    val left = withContext(Dispatchers.IO) {
        runCatching {
            pokerHttp.newCall(leavePokerRequest(tokenState.value, channelId, clientId))
                .execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }
    if (left) {
        onClose()
    } else {
        // This enables the close button again and shows why, so the user can retry.
        closingState.value = false
        closeErrorState.value = "Não foi possível sair da mesa. Tente novamente."
    }
}
