/*
 * Two cues: one for joining, one for leaving.
 */
package works.orbita.comunidade

enum class VoicePresenceCue { JOIN, LEAVE }
