/*
 * Maps a list index to the content type of the event at that index.
 */
package works.orbita.comunidade

class EventsItemsContentType(private val contentType: (OrbitaEvent) -> Any?, private val items: List<OrbitaEvent>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
