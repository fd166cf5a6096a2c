/*
 * Turns a list index into a key by applying the key function to the item there.
 */
package works.orbita.comunidade

internal class ChannelItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
