/*
 * Declares the camera operations the app needs as an interface, with the camera's characteristics
 * carried as plain values, any of which may be null.
 */
package cl.gardedor

import android.graphics.PointF
import android.graphics.Rect
import android.util.SizeF
import androidx.camera.view.PreviewView
import java.io.File

/**
 * The camera operations the app needs, behind an interface.
 */
interface CameraBackend {
    /**
     * Binds a camera to the preview, reporting zoom values, readiness with the characteristics or
     * a failure through the callbacks.
     */
    fun bind(
        preview: PreviewView,
        wanted: () -> Boolean,
        onZoom: (Float) -> Unit,
        onReady: (Characteristics) -> Unit,
        onError: (Exception) -> Unit,
    )
    fun unbind()
    /**
     * Reports the outcome through callbacks: a failure comes with an integer code and a message.
     */
    fun takePicture(file: File, onSaved: () -> Unit, onError: (code: Int, message: String) -> Unit)
    fun scaleZoom(factor: Float): Boolean
    fun meteringPoint(preview: PreviewView, x: Float, y: Float): PointF
    fun getZoomRatio(): Float?

    /** The camera's characteristics, in plain values. */
    class Characteristics(
        val intrinsics: FloatArray?,
        val activeArray: Rect?,
        val sensorOrientation: Int?,
        val focalLengths: FloatArray?,
        val physicalSize: SizeF?,
        val poseReference: Int?,
        val poseRotation: FloatArray?,
    )
}
