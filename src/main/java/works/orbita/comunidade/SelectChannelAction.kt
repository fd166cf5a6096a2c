package works.orbita.comunidade

private class SelectChannelAction(
    private val model: OrbitaViewModel,
    private val channel: OrbitaChannel,
) : () -> Unit {
    /**
     * Every call selects the channel captured at construction.
     */
    override fun invoke() {
        model.selectChannel(channel)
    }
}
