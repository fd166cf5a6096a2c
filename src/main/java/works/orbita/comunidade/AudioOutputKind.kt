/*
 * Categories of audio output route, with OTHER covering anything not listed.
 */
package works.orbita.comunidade

enum class AudioOutputKind {
    PHONE,
    SPEAKER,
    BLUETOOTH,
    WIRED_HEADSET,
    USB,
    OTHER
}
