package works.orbita.comunidade

private object DirectMessagesNoKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, a null item included.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
