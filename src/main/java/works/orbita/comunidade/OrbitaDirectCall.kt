/*
 * Immutable call record linking caller and callee ids; kind, status and both timestamps are plain
 * strings.
 */
package works.orbita.comunidade

data class OrbitaDirectCall(
    val id: String,
    val callerId: String,
    val calleeId: String,
    val kind: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
)
