/*
 * Callback that sends an "add" friend action for the friendship's requester.
 */
package works.orbita.comunidade

internal class DirectMessagesAddFriend(
    private val model: OrbitaViewModel,
    private val friendship: OrbitaFriendship,
) : () -> Unit {
    override fun invoke() {
        model.friendAction(friendship.requesterId, "add")
    }
}
