package works.orbita.comunidade

private class DirectMessagesInnerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the content type by position; index must be valid.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
