/*
 * Wraps model.leaveVoice as a plain no-argument function value.
 */
package works.orbita.comunidade

class LeaveVoiceAction(
    private val model: OrbitaViewModel,
) : () -> Unit {
    override fun invoke() = model.leaveVoice()
}
