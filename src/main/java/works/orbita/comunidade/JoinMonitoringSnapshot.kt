/*
 * Exposes monitoringSnapshot under this name, returning its JSON object as is.
 */
package works.orbita.comunidade

import org.json.JSONObject

internal suspend fun VoiceRoomManager.joinMonitoringSnapshot(): JSONObject = monitoringSnapshot()
