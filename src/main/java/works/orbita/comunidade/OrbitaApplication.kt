package works.orbita.comunidade

import android.app.Application

/**
 * Application subclass que mantém o singleton [voiceRoomManager].
 */
class OrbitaApplication : Application() {
    /**
     * Lazy, so the manager is created on first access, not at app start.
     */
    val voiceRoomManager by lazy { VoiceRoomManager(this) }

}
