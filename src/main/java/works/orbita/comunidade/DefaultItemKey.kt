/*
 * A key function that returns null for every item value.
 */
package works.orbita.comunidade

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
