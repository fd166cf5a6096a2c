package works.orbita.comunidade

private object DirectMessagesNoKeyOther : (Any?) -> Nothing? {
    /**
     * Gives null for any item, whatever its type or value.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
