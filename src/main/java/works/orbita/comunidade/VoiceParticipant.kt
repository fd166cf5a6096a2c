/*
 * Immutable voice participant state; the optional flags all default to false.
 */
package works.orbita.comunidade

data class VoiceParticipant(
    val userId: String,
    val displayName: String,
    val avatarUrl: String?,
    val muted: Boolean = false,
    val speaking: Boolean = false,
    val isLocal: Boolean = false,
    val cameraOn: Boolean = false,
    val sharingScreen: Boolean = false,
)
