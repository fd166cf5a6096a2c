// Local stand-in for the WebRTC library (org.webrtc): tracks, sources, senders and receivers without media.
package org.webrtc

open class MediaStreamTrack(private val trackId: String, private val trackKind: String) {
    private var trackEnabled = true
    private var disposed = false

    fun id() = trackId
    fun kind() = trackKind
    fun enabled() = trackEnabled
    fun setEnabled(enable: Boolean): Boolean {
        trackEnabled = enable
        return true
    }
    open fun dispose() {
        disposed = true
    }
    fun isDisposed() = disposed

    companion object {
        const val AUDIO_TRACK_KIND = "audio"
        const val VIDEO_TRACK_KIND = "video"
    }
}

class AudioTrack(id: String) : MediaStreamTrack(id, AUDIO_TRACK_KIND) {
    /** The microphone's level, 0 to 1: the stand-in has no microphone, so it stays 0 unless set. */
    var level = 0.0

    override fun dispose() {
        super.dispose()
        local.remove(id(), this)
    }

    companion object {
        /** Tracks made by the factory, by id: both ends live in this process, so a receiver finds its sender's level here. */
        internal val local = java.util.concurrent.ConcurrentHashMap<String, AudioTrack>()
    }
}

class VideoTrack(id: String) : MediaStreamTrack(id, VIDEO_TRACK_KIND) {
    private val sinks = LinkedHashSet<VideoSink>()
    fun addSink(sink: VideoSink) {
        sinks += sink
    }
    fun removeSink(sink: VideoSink) {
        sinks -= sink
    }
}

class MediaStream(val id: String)

open class MediaSource {
    open fun dispose() = Unit
}

class AudioSource : MediaSource()

class VideoSource : MediaSource() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) = Unit
        override fun onCapturerStopped() = Unit
        override fun onFrameCaptured(frame: VideoFrame) = Unit
    }
}

class RtpSender(private val sendTrack: MediaStreamTrack?, val streams: List<String>) {
    fun track() = sendTrack
}

class RtpReceiver(private val receiveTrack: MediaStreamTrack?) {
    fun track() = receiveTrack
    fun dispose() {
        receiveTrack?.dispose()
    }
}

class VideoFrame

interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}
