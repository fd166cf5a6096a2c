/*
 * Selectable audio output with numeric id, display name, optional detail and route kind.
 */
package works.orbita.comunidade

data class AudioOutputOption(
    val id: Int,
    val name: String,
    val detail: String? = null,
    val kind: AudioOutputKind
)
