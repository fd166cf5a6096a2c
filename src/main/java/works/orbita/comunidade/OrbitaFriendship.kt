/*
 * Immutable friendship record holding requester, addressee, status and update time as strings.
 */
package works.orbita.comunidade

data class OrbitaFriendship(val id: String, val requesterId: String, val addresseeId: String, val status: String, val updatedAt: String)
