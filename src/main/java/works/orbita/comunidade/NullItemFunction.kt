package works.orbita.comunidade

// Default content type for lazy list items: no content type.
private object NullItemFunction : (Any?) -> Nothing? {
    /**
     * Ignores the item, so the result is null for every input.
     */
    override fun invoke(item: Any?) = null
}
