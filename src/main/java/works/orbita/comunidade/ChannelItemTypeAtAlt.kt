/*
 * Returns the content type function's result for the item at an index.
 */
package works.orbita.comunidade

internal class ChannelItemTypeAtAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
