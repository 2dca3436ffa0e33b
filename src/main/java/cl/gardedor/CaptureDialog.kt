package cl.gardedor

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity

/**
 * El diálogo de captura, con el back del sistema conducido hacia el cierre.
 */
@Suppress("DEPRECATION")
class CaptureDialog(
    private val screen: CaptureScreen,
    context: AppCompatActivity,
    theme: Int
) : Dialog(context, theme) {

    /**
     * System back goes through the screen's close request instead of dismissing directly.
     */
    override fun onBackPressed() = screen.requestClose()
}
