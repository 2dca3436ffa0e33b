// Stand-in for androidx.camera.core (not served here; a camera is a device): one plain back camera
// with the members the app calls. takePicture writes a real, plain JPEG; zoom is clamped to its range.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.util.concurrent.Executor

abstract class UseCase {
    var bound = false
        internal set
}

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class ZoomState(val zoomRatio: Float, val minZoomRatio: Float, val maxZoomRatio: Float)

class CameraInfo internal constructor(internal val zoom: MutableLiveData<ZoomState>) {
    val zoomState: LiveData<ZoomState> get() = zoom
}

class CameraControl internal constructor(private val info: CameraInfo) {
    /**
     * Unlike CameraX, where setZoomRatio returns a future that fails with IllegalArgumentException
     * for a ratio outside the range, this stub returns nothing and clamps the ratio, so 20 becomes
     * 8.
     */
    fun setZoomRatio(ratio: Float) {
        val state = info.zoom.value ?: return
        info.zoom.value = ZoomState(ratio.coerceIn(state.minZoomRatio, state.maxZoomRatio), state.minZoomRatio, state.maxZoomRatio)
    }
}

class Camera internal constructor() {
    val cameraInfo = CameraInfo(MutableLiveData(ZoomState(1f, 1f, 8f)))
    val cameraControl = CameraControl(cameraInfo)
}

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        /**
         * CameraX passes a SurfaceRequest to onSurfaceRequested; this stub's method takes no
         * argument.
         */
        fun onSurfaceRequested()
    }

    private var provider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        this.provider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor(val captureMode: Int) : UseCase() {
    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: android.net.Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(results: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class Builder {
        private var mode = CAPTURE_MODE_MINIMIZE_LATENCY
        fun setCaptureMode(mode: Int) = apply { this.mode = mode }
        fun build() = ImageCapture(mode)
    }

    /** Writes a plain grey 4:3 JPEG of [WIDTH] x [HEIGHT] into the options' file. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        if (!bound) {
            executor.execute { callback.onError(ImageCaptureException(ERROR_CAMERA_CLOSED, "Camera is closed", null)) }
            return
        }
        // Unlike CameraX, which captures a frame from the bound camera, this writes the same grey
        // 2400 x 3200 JPEG whatever the capture mode.
        val result = runCatching {
            val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            options.file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)) }
            bitmap.recycle()
        }
        executor.execute {
            result.exceptionOrNull()?.let { callback.onError(ImageCaptureException(ERROR_FILE_IO, it.message ?: "I/O", it)) }
                ?: callback.onImageSaved(OutputFileResults(android.net.Uri.fromFile(options.file)))
        }
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val ERROR_FILE_IO = 1
        const val ERROR_CAMERA_CLOSED = 3
        const val WIDTH = 2400
        const val HEIGHT = 3200
    }
}

class MeteringPoint(val x: Float, val y: Float)

fun interface MeteringPointFactory {
    fun createPoint(x: Float, y: Float): MeteringPoint
}
