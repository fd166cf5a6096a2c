package works.orbita.comunidade

import org.junit.rules.ExternalResource
import stubs.backend.BackendStub

/** The backend stand-in, started once and reset to its seed before each test (runs before the activity starts). */
class BackendRule : ExternalResource() {
    override fun before() {
        BackendStub.start()
        BackendStub.reset(null)
    }
}
