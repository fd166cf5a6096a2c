/*
 * Turns a per-item key function into an index-based key lookup over the given list.
 */
package works.orbita.comunidade

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
