// Local stand-in for the WebRTC library (org.webrtc): camera and screen capturers that capture nothing.
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context, capturerObserver: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)
    fun dispose()
    fun isScreencast(): Boolean
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
}

/** One front camera, named "0". */
class Camera2Enumerator(context: Context) {
    fun getDeviceNames() = arrayOf("0")
    fun isFrontFacing(deviceName: String) = deviceName == "0"
    fun isBackFacing(deviceName: String) = false
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        object : StandInCapturer(false), CameraVideoCapturer {}
}

open class StandInCapturer(private val screencast: Boolean) : VideoCapturer {
    private var observer: CapturerObserver? = null
    var capturing = false
        private set

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context, capturerObserver: CapturerObserver) {
        observer = capturerObserver
    }
    /**
     * Only marks capturing and reports success to the observer at once; no frames are ever
     * delivered, unlike a real capturer.
     */
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        capturing = true
        observer?.onCapturerStarted(true)
    }
    override fun stopCapture() {
        if (!capturing) return
        capturing = false
        observer?.onCapturerStopped()
        onStopped()
    }
    protected open fun onStopped() = Unit
    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) = Unit
    override fun dispose() = Unit
    override fun isScreencast() = screencast
}

/** Stopping the capture ends the projection, which reports onStop to its callback. */
class ScreenCapturerAndroid(mediaProjectionPermissionResultData: Intent, private val mediaProjectionCallback: MediaProjection.Callback) :
    StandInCapturer(true), VideoSink {
    override fun onStopped() = mediaProjectionCallback.onStop()
    override fun onFrame(frame: VideoFrame) = Unit
}

class SurfaceTextureHelper private constructor(val threadName: String) {
    fun stopListening() = Unit
    fun dispose() = Unit

    companion object {
        /**
         * Always returns a helper here; the library's create returns null when setup fails.
         */
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper(threadName)
    }
}
