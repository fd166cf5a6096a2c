/*
 * Adapts a per-item key function to index lookups over items.
 */
package works.orbita.comunidade

class VoiceItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = key(items[index])
}
