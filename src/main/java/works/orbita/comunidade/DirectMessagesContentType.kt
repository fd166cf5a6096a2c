package works.orbita.comunidade

/**
 * Maps a list position to the content type of that item.
 */
internal class DirectMessagesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
