/*
 * Runs the back camera through CameraX for a capture screen. bind waits for the camera provider,
 * attaches a viewfinder and a still-capture use case to the activity lifecycle, and reports zoom
 * changes and lens and sensor characteristics through callbacks. The provider, capture use case
 * and camera are shared state that bind fills in and unbind clears. scaleZoom, getZoomRatio and
 * takePicture read that state and return null or false, or report an error, when no bind has
 * completed. The provider listener and the capture callbacks run on the main executor.
 */
package cl.gardedor

import android.graphics.PointF
import android.hardware.camera2.CameraCharacteristics
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.io.File

class CameraXBackend(private val activity: AppCompatActivity) : CameraBackend {

    /**
     * Assigned only after a bind succeeds; unbind uses it to release the bound use cases.
     */
    private var provider: ProcessCameraProvider? = null
    private var capture: ImageCapture? = null
    private var camera: Camera? = null

    override fun getZoomRatio(): Float? = camera?.cameraInfo?.zoomState?.value?.zoomRatio

    override fun bind(
        preview: PreviewView,
        wanted: () -> Boolean,
        onZoom: (Float) -> Unit,
        onReady: (CameraBackend.Characteristics) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val future = ProcessCameraProvider.getInstance(activity)
        future.addListener({
            // If wanted() is false once the provider is ready, nothing is bound and no callback
            // fires.
            if (!wanted()) return@addListener
            try {
                val cameraProvider = future.get()
                val viewfinder = Preview.Builder().build().also {
                    it.setSurfaceProvider(preview.surfaceProvider)
                }
                val stills = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                // Releasing earlier use cases first stops a repeated bind from stacking a second
                // preview and capture on the same lifecycle.
                cameraProvider.unbindAll()
                val result = cameraProvider.bindToLifecycle(
                    activity, CameraSelector.DEFAULT_BACK_CAMERA, viewfinder, stills
                )
                camera = result
                // Tied to the activity lifecycle and reports every zoom change, including the
                // initial state. An earlier bind's observer is removed, so a rebind keeps one.
                result.cameraInfo.zoomState.removeObservers(activity)
                result.cameraInfo.zoomState.observe(activity) { state -> onZoom(state.zoomRatio) }
                val chars = Camera2CameraInfo.from(result.cameraInfo)
                onReady(
                    CameraBackend.Characteristics(
                        chars.getCameraCharacteristic(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION),
                        chars.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE),
                        chars.getCameraCharacteristic(CameraCharacteristics.SENSOR_ORIENTATION),
                        chars.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS),
                        chars.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE),
                        chars.getCameraCharacteristic(CameraCharacteristics.LENS_POSE_REFERENCE),
                        chars.getCameraCharacteristic(CameraCharacteristics.LENS_POSE_ROTATION)
                    )
                )
                // Assigned only after onReady returns, so until then takePicture reports the
                // camera as not ready.
                provider = cameraProvider
                capture = stills
            } catch (e: Exception) {
                // Failures from the provider future, from binding or from reading characteristics
                // all go here.
                onError(e)
            }
        }, ContextCompat.getMainExecutor(activity))
    }

    override fun unbind() {
        // Fields are cleared even if no provider was ever stored.
        provider?.unbindAll()
        provider = null
        capture = null
        camera = null
    }

    override fun scaleZoom(factor: Float): Boolean {
        val ctrl = camera ?: return false
        // Returns false until CameraX has published a first zoom state.
        val state = ctrl.cameraInfo.zoomState.value ?: return false
        ctrl.cameraControl.setZoomRatio(
            (state.zoomRatio * factor).coerceIn(state.minZoomRatio, state.maxZoomRatio)
        )
        return true
    }

    override fun takePicture(
        file: File,
        onSaved: () -> Unit,
        onError: (Int, String) -> Unit
    ) {
        val cap = capture
        // Before a bind completes or after unbind, the request fails at once with the
        // camera-closed code.
        if (cap == null) {
            onError(ImageCapture.ERROR_CAMERA_CLOSED, "la cámara no está lista")
            return
        }
        cap.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(activity),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(results: ImageCapture.OutputFileResults) = onSaved()
                // Forwards CameraX's error code and message, using an empty string when the
                // message is null.
                override fun onError(exception: ImageCaptureException) =
                    onError.invoke(exception.imageCaptureError, exception.message.orEmpty())
            }
        )
    }

    override fun meteringPoint(preview: PreviewView, x: Float, y: Float): PointF {
        // Maps view coordinates to the factory's normalized metering point, then copies x and y
        // into a PointF.
        val point = preview.meteringPointFactory.createPoint(x, y)
        return PointF(point.x, point.y)
    }
}
