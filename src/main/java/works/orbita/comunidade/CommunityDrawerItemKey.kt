/*
 * Maps a list index to that channel's key; an index outside items throws.
 */
package works.orbita.comunidade

private class CommunityDrawerItemKey(
    private val key: (OrbitaChannel) -> Any?,
    private val items: List<OrbitaChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
