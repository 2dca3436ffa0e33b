/*
 * Adapts camera errors into a callback that forwards each exception to cameraFailed.
 */
package cl.gardedor

class CameraFailureHandler(private val screen: CaptureScreen) : (Exception) -> Unit {
    override fun invoke(exception: Exception) = screen.cameraFailed(exception)
}
