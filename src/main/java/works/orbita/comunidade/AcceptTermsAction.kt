/*
 * Wraps the view model's terms acceptance as a plain no-argument callback.
 */
package works.orbita.comunidade

internal class AcceptTermsAction(private val viewModel: OrbitaViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.acceptTerms()
    }
}
