/*
 * A fallback key function that gives every event a null key.
 */
package works.orbita.comunidade

object EventsItemsDefaultKey : (OrbitaEvent) -> Any? {
    override fun invoke(item: OrbitaEvent): Nothing? = null
}
