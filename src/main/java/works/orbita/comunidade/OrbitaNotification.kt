/*
 * Notification tied to a server, channel and message, with a read flag and optional actor.
 */
package works.orbita.comunidade

data class OrbitaNotification(val id: String, val serverId: String, val channelId: String, val messageId: String, val type: String, val createdAt: String, val read: Boolean, val actor: OrbitaProfile?)
