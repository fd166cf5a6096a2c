package works.orbita.comunidade

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Ao sair da composição, avisa a saída da mesa em segundo plano e libera o WebView.
internal class PokerScreenDisposable(
    private val pokerUrl: String,
    private val channelId: String,
    private val clientId: String,
    private val tokenState: State<String?>,
    private val webViewState: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // dispose can't suspend, so the request is enqueued asynchronously. The token is read now,
        // at disposal time.
        pokerHttp.newCall(leavePokerRequest(pokerUrl, tokenState.value, channelId, clientId))
            .enqueue(LeavePokerCallback())
        webViewState.value?.stopLoading()
        webViewState.value?.destroy()
        // Clearing the field stops later code from reaching a destroyed WebView.
        webViewState.value = null
    }
}
