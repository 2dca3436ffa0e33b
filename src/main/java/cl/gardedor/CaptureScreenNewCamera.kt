/*
 * Factory that builds a CameraX backend for the given activity.
 */
package cl.gardedor

import androidx.appcompat.app.AppCompatActivity

val CaptureScreenNewCamera: (AppCompatActivity) -> CameraXBackend = { activity -> CameraXBackend(activity) }
