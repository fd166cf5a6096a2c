package works.orbita.comunidade

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.net.URI
import org.junit.rules.ExternalResource
import stubs.backend.BackendStub

/** The backend stand-in on the app's backend setting, reset to its seed before each test (runs before the activity starts). */
class BackendRule : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        BackendStub.start(URI(context.getString(R.string.orbita_backend_url)).port)
        BackendStub.reset(null)
        // The ViewModel factory is a static cached with the first test's Application; drop it so each test's
        // ViewModel gets that test's Application (its VoiceRoomManager, its preferences).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}
