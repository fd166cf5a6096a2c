package works.orbita.comunidade

// Default content type: no item has one.
internal object ServerItemsNull : (Any?) -> Any? {
    /**
     * Ignores the item and returns null for any input.
     */
    override fun invoke(item: Any?): Any? = null
}
