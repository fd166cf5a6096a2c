/*
 * Shows the poker table full-screen in a dialog, with a header and exit button, an optional error
 * line, and a WebView that loads the poker page for the channel and a per-screen client id.
 * Exiting goes through one close lambda that allows one request at a time and calls onClose only
 * after leavePoker succeeds; a failure keeps the dialog open and shows an error. The access token
 * reaches the page through postMessage, sent when a page finishes loading and again on
 * recomposition. When the effect keyed on channelId is disposed, a leave is sent in the background
 * and the WebView is destroyed.
 */
package works.orbita.comunidade

import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
@Suppress("LongParameterList")
internal fun PokerScreenContent(
  tokenState: State<String?>,
  channelId: String,
  clientId: String,
  close: () -> Unit,
  closingState: MutableState<Boolean>,
  closeErrorState: MutableState<String?>,
  loadedState: MutableState<Boolean>,
  webViewState: MutableState<WebView?>,
) {
  Column(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top,
    ) {
      Text(text = "Poker Orbital", modifier = Modifier.padding(top = 14.dp), color = Color.White)
      // Disabled while a leave is in flight, so repeated taps cannot send parallel requests.
      TextButton(onClick = close, enabled = !closingState.value) { ClosingLabel(closingState) }
    }
    val error = closeErrorState.value
    if (error != null) {
      Text(text = error, modifier = Modifier.padding(12.dp), color = Color(0xFFFFBCC5))
    }
    // factory runs once per view, while update runs again when state it reads, such as tokenState,
    // changes, so a refreshed token is posted to the page again.
    AndroidView(
      factory = { context ->
        val webView = WebView(context)
        webView.setBackgroundColor(android.graphics.Color.rgb(9, 13, 23))
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = false
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.settings.javaScriptCanOpenWindowsAutomatically = false
        webView.webViewClient = PokerWebViewClient(loadedState, tokenState)
        webViewState.value = webView
        val encodedChannel = URLEncoder.encode(channelId, "UTF-8")
        webView.loadUrl(
            context.getString(R.string.orbita_poker_url) + "/poker/?channel=" +
                "$encodedChannel&nativeClient=$clientId",
        )
        webView
      },
      modifier = Modifier.fillMaxWidth().weight(1f),
      update = { webView -> authenticate(loadedState, tokenState, webView) },
    )
  }
}

@Composable
fun PokerScreen(session: OrbitaSession, channelId: String, onClose: () -> Unit) {
  val pokerUrl = stringResource(R.string.orbita_poker_url)
  val tokenState = rememberUpdatedState(session.accessToken)
  // Stable for the screen's lifetime, and the same id goes in the page URL and in every leave
  // request.
  val clientId = remember { UUID.randomUUID().toString() }
  val closingState = remember { mutableStateOf(false) }
  val closeErrorState = remember { mutableStateOf<String?>(null) }
  val loadedState = remember { mutableStateOf(false) }
  val webViewState = remember { mutableStateOf<WebView?>(null) }
  val scope = rememberCoroutineScope()
  // Example: on two quick taps, the first sets closingState to true and launches the leave, and
  // the second sees true and does nothing.
  val close: () -> Unit = {
    if (!closingState.value) {
      closingState.value = true
      closeErrorState.value = null
      scope.launch { leavePoker(onClose, pokerUrl, channelId, clientId, tokenState, closingState, closeErrorState) }
    }
  }
  DisposableEffect(channelId) { PokerScreenDisposable(pokerUrl, channelId, clientId, tokenState, webViewState) }
  // A back press or outside dismissal takes the same close path, so dismissing never skips the
  // leave request.
  Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Surface(Modifier.fillMaxSize(), color = Color(0xFF090D17)) {
      PokerScreenContent(tokenState, channelId, clientId, close, closingState, closeErrorState, loadedState, webViewState)
    }
  }
}

@Composable
internal fun ClosingLabel(closingState: State<Boolean>) {
  Text(if (closingState.value) "Saindo…" else "Sair da mesa")
}

internal class PokerWebViewClient(
    private val loadedState: MutableState<Boolean>,
    private val tokenState: State<String?>,
) : WebViewClient() {
  /**
   * loadedState must be set first, because authenticate returns early while it is false.
   */
  override fun onPageFinished(view: WebView, url: String?) {
    loadedState.value = true
    authenticate(loadedState, tokenState, view)
  }
}

internal fun authenticate(loadedState: State<Boolean>, tokenState: State<String?>, webView: WebView) {
  val token = tokenState.value ?: return
  val origin = webView.context.getString(R.string.orbita_poker_url)
  if (!loadedState.value || webView.url?.startsWith("$origin/") != true) return
  // JSONObject.quote turns the token and origin into JavaScript string literals, and the second
  // postMessage argument limits delivery to that origin.
  webView.evaluateJavascript(
      "window.postMessage({type:'orbita-auth',token:${JSONObject.quote(token)}},${JSONObject.quote(origin)})",
      null,
  )
}
