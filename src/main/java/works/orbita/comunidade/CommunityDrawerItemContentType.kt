/*
 * Turns a per-channel content-type function into the index-based lookup that a lazy list expects.
 */
package works.orbita.comunidade

private class CommunityDrawerItemContentType(
    private val contentType: (OrbitaChannel) -> Any?,
    private val items: List<OrbitaChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
