// Stand-in for androidx.camera.view (not served here; a camera is a device): a plain dark view
// whose metering points are view coordinates normalised to 0..1.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.MeteringPoint
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        setBackgroundColor(Color.DKGRAY)
    }

    val surfaceProvider = Preview.SurfaceProvider { }

    val meteringPointFactory = MeteringPointFactory { x, y ->
        MeteringPoint(if (width > 0) x / width else 0.5f, if (height > 0) y / height else 0.5f)
    }
}
