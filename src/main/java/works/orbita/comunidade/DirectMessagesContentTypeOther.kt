package works.orbita.comunidade

private class DirectMessagesContentTypeOther(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Content type of the item at index; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
