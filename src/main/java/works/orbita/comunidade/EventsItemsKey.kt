/*
 * Maps a list index to the key of the event at that index.
 */
package works.orbita.comunidade

class EventsItemsKey(private val key: (OrbitaEvent) -> Any, private val items: List<OrbitaEvent>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
