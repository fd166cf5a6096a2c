package works.orbita.comunidade

private class DirectMessagesInnerKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Looks up the key by position; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
