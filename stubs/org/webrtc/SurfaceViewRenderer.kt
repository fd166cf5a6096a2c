// Local stand-in for the WebRTC library (org.webrtc): EGL context and a renderer view (a plain Android View) that draws nothing.
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.View

interface EglBase {
    interface Context {
        fun getNativeEglContext(): Long
    }

    fun getEglBaseContext(): Context
    fun release()

    companion object {
        // Creates no EGL context: the native handle reads 0 and release does nothing, unlike the
        // library's EglBase.create.
        @JvmStatic fun create(): EglBase = object : EglBase {
            private val context = object : Context {
                override fun getNativeEglContext() = 0L
            }
            override fun getEglBaseContext() = context
            override fun release() = Unit
        }
    }
}

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }
}

open class SurfaceViewRenderer(context: Context, attrs: AttributeSet?) : View(context, attrs), VideoSink, RendererCommon.RendererEvents {
    constructor(context: Context) : this(context, null)

    var initialized = false
        private set
    var mirrored = false
        private set

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        initialized = true
    }
    fun release() {
        initialized = false
    }
    fun setMirror(mirror: Boolean) {
        mirrored = mirror
    }
    /**
     * Scaling and frames are ignored, so nothing is ever drawn.
     */
    fun setScalingType(scalingType: RendererCommon.ScalingType) = Unit
    override fun onFrame(frame: VideoFrame) = Unit
    override fun onFirstFrameRendered() = Unit
    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) = Unit
}
