/*
 * Adapts a per-item content-type function to index lookups; bad indexes throw.
 */
package works.orbita.comunidade

class VoiceItemTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
