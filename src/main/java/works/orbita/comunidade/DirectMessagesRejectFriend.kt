/*
 * Callback that sends a "reject" friend action for the friendship's requester.
 */
package works.orbita.comunidade

internal class DirectMessagesRejectFriend(
    private val model: OrbitaViewModel,
    private val friendship: OrbitaFriendship,
) : () -> Unit {
    override fun invoke() {
        model.friendAction(friendship.requesterId, "reject")
    }
}
