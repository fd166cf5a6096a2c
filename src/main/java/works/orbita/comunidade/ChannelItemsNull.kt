package works.orbita.comunidade

// Default content type: no item has one.
internal object ChannelItemsNull : (Any?) -> Any? {
    /**
     * The item is never read, and the result is always null.
     */
    override fun invoke(item: Any?): Any? = null
}
