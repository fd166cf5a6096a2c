/*
 * A shared function that ignores its item and always returns null.
 */
package works.orbita.comunidade

object VoiceItemsNull : (Any?) -> Nothing? {
    override fun invoke(
        item: Any?,
    ): Nothing? = null
}
