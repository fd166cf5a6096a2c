/*
 * Holds one legal document's identifiers, version and display text for acceptance.
 */
package works.orbita.comunidade

data class LegalDocument(
    val id: String,
    val key: String,
    val version: String,
    val title: String,
    val summary: String,
    val content: String,
)
