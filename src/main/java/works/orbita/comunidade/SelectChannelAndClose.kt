/*
 * Click handler that selects the stored channel in the model, then runs the close callback.
 */
package works.orbita.comunidade

internal class SelectChannelAndClose(
    private val model: OrbitaViewModel,
    private val channel: OrbitaChannel,
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        model.selectChannel(channel)
        close()
    }
}
