/*
 * Returns null for every channel, whatever the channel holds.
 */
package works.orbita.comunidade

private object CommunityDrawerNullKey : (OrbitaChannel) -> Any? {
    override fun invoke(item: OrbitaChannel): Any? = null
}
