package works.orbita.comunidade

// Default content type: no item has one.
internal object ChannelItemsNullAlt : (Any?) -> Any? {
    /**
     * Returns null for every item, including null.
     */
    override fun invoke(item: Any?): Any? = null
}
