package works.orbita.comunidade

private object DirectMessagesInnerNoKey : (Any?) -> Nothing? {
    /**
     * Always null, whether or not the item is null.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
