// Local stand-in for the WebRTC library (org.webrtc, replaces stream-webrtc-android on the test class path): loads no native library.
package org.webrtc

import android.content.Context

class PeerConnectionFactory {
    class InitializationOptions {
        class Builder {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(applicationContext: Context) = Builder()
        }
    }

    class Builder {
        /**
         * The encoder and decoder factories are ignored, whereas the library's builder passes them
         * into the factory it creates.
         */
        fun setVideoEncoderFactory(videoEncoderFactory: VideoEncoderFactory?) = this
        fun setVideoDecoderFactory(videoDecoderFactory: VideoDecoderFactory?) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? = PeerConnection(observer)
    fun createAudioSource(constraints: MediaConstraints?) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id).also { AudioTrack.local[id] = it }
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)

    companion object {
        // Does nothing here, while the library's initialize loads the native WebRTC code.
        @JvmStatic fun initialize(options: InitializationOptions) = Unit
        @JvmStatic fun builder() = Builder()
    }
}

interface VideoEncoderFactory
interface VideoDecoderFactory
class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) : VideoEncoderFactory
class DefaultVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory
