package works.orbita.comunidade

private class DirectMessagesKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Key of the item at index; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
