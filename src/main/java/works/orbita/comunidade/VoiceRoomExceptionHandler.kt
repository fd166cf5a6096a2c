/*
 * Catches exceptions left uncaught in coroutines whose context holds this element. It logs them
 * and replaces the room state with a copy that ends the connecting phase and carries a user-facing
 * error.
 */
package works.orbita.comunidade

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class VoiceRoomExceptionHandler(
    private val manager: VoiceRoomManager
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable
    ) {
        Log.e("OrbitaVoice", "Falha não tratada na sala de voz", exception)
        // Other state fields, such as connected, keep their values.
        manager._state.value =
            manager._state.value.copy(
                connecting = false,
                error =
                    "A conexão de voz falhou, mas o aplicativo continua aberto. Tente entrar novamente."
            )
    }
}
