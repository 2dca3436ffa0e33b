// Stand-in for androidx.camera.camera2.interop (not served here; a camera is a device): the fixed
// characteristics of one plain 12 MP back camera (4.38 mm lens, 5.64 x 4.23 mm sensor, mounted at 90°).
package androidx.camera.camera2.interop

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.util.SizeF
import androidx.camera.core.CameraInfo

class Camera2CameraInfo private constructor() {
    @Suppress("UNCHECKED_CAST")
    fun <T> getCameraCharacteristic(key: CameraCharacteristics.Key<T>): T? = when (key) {
        CameraCharacteristics.LENS_INTRINSIC_CALIBRATION -> floatArrayOf(3131f, 3131f, 2016f, 1512f, 0f)
        CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE -> Rect(0, 0, 4032, 3024)
        CameraCharacteristics.SENSOR_ORIENTATION -> 90
        CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS -> floatArrayOf(4.38f)
        CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE -> SizeF(5.64f, 4.23f)
        CameraCharacteristics.LENS_POSE_REFERENCE -> CameraCharacteristics.LENS_POSE_REFERENCE_PRIMARY_CAMERA
        CameraCharacteristics.LENS_POSE_ROTATION -> floatArrayOf(0.70710677f, -0.70710677f, 0f, 0f)
        else -> null
    } as T?

    companion object {
        @JvmStatic
        fun from(info: CameraInfo) = Camera2CameraInfo()
    }
}
