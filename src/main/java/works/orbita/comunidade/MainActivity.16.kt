/*
 * Turns colour strings into Compose colours, falling back to the community accent when parsing
 * fails, and wraps reads and writes of Compose state in small named helpers. Reads return the
 * holder's current value; setters replace the held string outright.
 */
package works.orbita.comunidade

import android.graphics.Color as AndroidColor
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

// Default community accent colour, a colour parser that falls back to that accent, the small
// state readers used by the root screen and the legal terms gate, and the text setters passed
// to the auth, chat, direct message and profile inputs.
val OrbitaLime = Color(0xFFB9FF35)

/**
 * AndroidColor.parseColor throws on malformed or unknown input, so runCatching maps any failure,
 * including an empty string, to OrbitaLime; "#FF0000" yields opaque red.
 */
fun parseOrbitaColor(value: String): Color = runCatching {
    Color(AndroidColor.parseColor(value))
}.getOrDefault(OrbitaLime)

private fun orbitaUiStateValue(state: State<OrbitaUiState>): OrbitaUiState = state.value

private fun voiceRoomStateValue(state: State<VoiceRoomState>): VoiceRoomState = state.value

/**
 * Writing to a MutableState makes composables that read it recompose with the new text.
 */
fun MutableState<String>.authScreenSetText11(value: String) {
    this.value = value
}

fun MutableState<String>.authScreenSetText14(value: String) {
    this.value = value
}

fun MutableState<String>.authScreenSetText17(value: String) {
    this.value = value
}

fun MutableState<String>.authScreenSetText20(value: String) {
    this.value = value
}

fun MutableState<String>.chatScreenSetText76(value: String) {
    this.value = value
}

/**
 * Private, so only code in this file can use these setters.
 */
private fun MutableState<String>.directMessagesSetText116(value: String) {
    this.value = value
}

private fun MutableState<String>.directMessagesSetText119(value: String) {
    this.value = value
}

/**
 * Read during composition, this subscribes the caller to later changes of the flag.
 */
fun State<Boolean>.legalTermsGateAccepted278(): Boolean {
    return value
}

fun MutableState<String>.profileScreenSetText287(value: String) {
    this.value = value
}

fun MutableState<String>.profileScreenSetText290(value: String) {
    this.value = value
}
