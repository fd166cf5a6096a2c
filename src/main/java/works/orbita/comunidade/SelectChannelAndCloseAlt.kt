/*
 * Selects the channel through the view model first, and only then invokes close.
 */
package works.orbita.comunidade

internal class SelectChannelAndCloseAlt(
    private val model: OrbitaViewModel,
    private val channel: OrbitaChannel,
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        model.selectChannel(channel)
        close()
    }
}
