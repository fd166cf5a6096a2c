// Local stand-in for the WebRTC library (org.webrtc): session descriptions, ICE candidates and constraints as plain values.
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(private val key: String, private val value: String) {
        fun getKey() = key
        fun getValue() = value
    }

    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()
    @JvmField val optional: MutableList<KeyValuePair> = ArrayList()
}

/**
 * Empty here, unlike the library's DataChannel, which sends data and reports its state.
 */
class DataChannel
