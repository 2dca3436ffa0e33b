package cl.gardedor

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.os.Build
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max
import kotlin.math.roundToInt

/** Todo el formato visible se muestra en español: números con coma decimal, fechas en orden día-mes-año. */
val DISPLAY_LOCALE: Locale = Locale.forLanguageTag("es-CL")

/**
 * Uses the display locale, so 3.14159.fmt(2) gives "3,14".
 */
fun Double.fmt(decimals: Int = 1) = "%.${decimals}f".format(DISPLAY_LOCALE, this)
fun Float.fmt(decimals: Int = 1) = toDouble().fmt(decimals)

/** Muestra en cm los valores menores a un metro. */
fun Double.fmtLength(): String =
    if (this < 1.0) "${(this * 100).fmt(0)} cm" else "${fmt()} m"

fun formatDateTime(epochMillis: Long): String =
    SimpleDateFormat("dd-MM-yyyy HH:mm", DISPLAY_LOCALE).format(Date(epochMillis))

/** Fecha en que se tomó la foto: la del EXIF, y si no hay, la de modificación del archivo. */
fun photoTakenAt(path: String): Long? {
    val exifTime = runCatching {
        ExifInterface(path).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)?.let {
            // EXIF dates use colons in the date part. Locale.US keeps the digits parseable
            // whatever the display locale is. A missing tag or a parse error yields null.
            SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it)?.time
        }
    }.getOrNull()
    // lastModified gives 0 for a missing or unreadable file; takeIf turns that into null.
    return exifTime ?: File(path).lastModified().takeIf { it > 0 }
}

fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

/** isMock existe desde Android 12; en versiones anteriores se usa isFromMockProvider. */
@Suppress("DEPRECATION")
fun Location.isMockLocation(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else isFromMockProvider

/**
 * Bounds are inclusive: exactly 3 m is GOOD and exactly 6 m is FAIR.
 */
fun gpsQuality(accuracyMeters: Float?): Quality = when {
    accuracyMeters == null -> Quality.UNKNOWN
    accuracyMeters <= 3f -> Quality.GOOD
    accuracyMeters <= 6f -> Quality.FAIR
    else -> Quality.POOR
}

fun Context.qualityColor(quality: Quality): Int = ContextCompat.getColor(
    this,
    when (quality) {
        Quality.GOOD -> R.color.status_good
        Quality.FAIR -> R.color.status_fair
        Quality.POOR -> R.color.status_poor
        Quality.UNKNOWN -> R.color.status_unknown
    },
)

fun View.tintBackground(color: Int) {
    backgroundTintList = ColorStateList.valueOf(color)
}

/** Dimensiona el icono que el TextView muestra al inicio del texto. */
fun TextView.sizeStartDrawable(sizePx: Int) {
    // mutate() keeps the new bounds from reaching other drawables that share the same state. Index
    // 0 is the start slot in relative order.
    val drawable = compoundDrawablesRelative[0]?.mutate() ?: return
    drawable.setBounds(0, 0, sizePx, sizePx)
    setCompoundDrawablesRelative(drawable, null, null, null)
}

/** Texto legible para los códigos de aviso del cálculo; los desconocidos se muestran tal cual. */
fun flagLabel(flag: String): String = when (flag) {
    "single_observation" -> "una sola foto útil"
    "rays_nearly_parallel" -> "rayos casi paralelos"
    "low_heading_sensor_quality" -> "brújula poco confiable"
    "intersection_behind_camera" -> "cruce detrás de la cámara"
    "too_few_rays_to_assess_consistency" -> "pocas fotos para comprobar"
    "inconsistent_observations" -> "fotos inconsistentes"
    "unstable_geometry" -> "geometría inestable"
    "no_stable_intersection" -> "sin cruce estable"
    else -> flag
}

/** Pin de disco con sombra, anillo e icono blanco centrado. */
fun Context.markerIcon(fillColor: Int, sizeDp: Int, iconRes: Int, ringColor: Int = Color.WHITE): Drawable {
    val size = dp(sizeDp)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val radius = size / 2f
    paint.color = Color.argb(60, 0, 0, 0)
    // Shadow at the ring's radius, shifted 1 dp down, so only its lower edge shows.
    canvas.drawCircle(radius, radius + dp(1), radius - dp(1), paint)
    paint.color = ringColor
    canvas.drawCircle(radius, radius, radius - dp(1), paint)
    paint.color = fillColor
    // Drawn 2 dp inside the ring, which leaves a 2 dp white border.
    canvas.drawCircle(radius, radius, radius - dp(3), paint)
    ContextCompat.getDrawable(this, iconRes)?.mutate()?.let { icon ->
        icon.setTint(Color.WHITE)
        // A 25% inset on each side puts the icon in the central half. Example: 40 px gives bounds
        // 10..30.
        val inset = (size * 0.25f).roundToInt()
        icon.setBounds(inset, inset, size - inset, size - inset)
        icon.draw(canvas)
    }
    return BitmapDrawable(resources, bitmap)
}

/** Punto redondo con borde blanco. */
fun Context.dotIcon(color: Int, sizeDp: Int): Drawable = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    setColor(color)
    setStroke(dp(2), Color.WHITE)
    setSize(dp(sizeDp), dp(sizeDp))
}

/** Etiquetas EXIF que se conservan al reducir una foto: orientación, fecha y datos de cámara. Sin GPS. */
private val KEPT_EXIF_TAGS = listOf(
    ExifInterface.TAG_ORIENTATION,
    ExifInterface.TAG_DATETIME,
    ExifInterface.TAG_DATETIME_ORIGINAL,
    ExifInterface.TAG_DATETIME_DIGITIZED,
    ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
    ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
    ExifInterface.TAG_MAKE,
    ExifInterface.TAG_MODEL,
    ExifInterface.TAG_FOCAL_LENGTH,
    ExifInterface.TAG_F_NUMBER,
    ExifInterface.TAG_EXPOSURE_TIME,
    ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
)

/**
 * Reduce el lado mayor a [maxSide] y vuelve a comprimir. Devuelve la resolución original,
 * o null si no hacía falta reducir o no se pudo.
 */
@Throws(IOException::class)
fun downscaleJpeg(file: File, maxSide: Int = 2048, quality: Int = 85): String? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    val width = bounds.outWidth
    val height = bounds.outHeight
    // A file that cannot be decoded reports -1 for both sides, so it also returns null here.
    if (max(width, height) <= maxSide) return null

    // Muestreo de potencias de dos durante la decodificación: evita cargar una foto enorme en memoria.
    var sample = 1
    // Keeps doubling while halving again still leaves the long side at or above maxSide, so the
    // decode never drops below the target. Example: 6000 px with maxSide 2048 gives sample 2 (3000
    // px), since 6000 / 4 = 1500 would be too small.
    while (max(width, height) / (sample * 2) >= maxSide) sample *= 2

    val decoded = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return null
    // Normally at most 1 because the sampled long side stays at or above maxSide. The else branch
    // keeps the bitmap as decoded when it is already small enough.
    val ratio = maxSide.toFloat() / max(decoded.width, decoded.height)
    val scaled = if (ratio < 1f) {
        Bitmap.createScaledBitmap(decoded, (decoded.width * ratio).roundToInt(), (decoded.height * ratio).roundToInt(), true)
    } else {
        decoded
    }

    // El EXIF se pierde al recomprimir: se leen las etiquetas conservadas y se escriben a mano.
    val exif = ExifInterface(file.absolutePath)
    // Read before the temp file exists. Only tags present in the original are copied; absent ones
    // are skipped.
    val tags = KEPT_EXIF_TAGS.mapNotNull { tag -> exif.getAttribute(tag)?.let { tag to it } }

    val temp = File(file.parentFile, "${file.name}.tmp")
    temp.outputStream().use { out -> scaled.compress(Bitmap.CompressFormat.JPEG, quality, out) }
    ExifInterface(temp.absolutePath).apply {
        tags.forEach { (tag, value) -> setAttribute(tag, value) }
        saveAttributes()
    }
    // The original file is replaced only when the rename succeeds. Otherwise the temp file is
    // removed, the original stays as it was, and null is returned.
    if (!temp.renameTo(file)) {
        temp.delete()
        return null
    }
    // Built from the bounds pass, so this is the size before reduction, e.g. "4000x3000".
    return "${bounds.outWidth}x${bounds.outHeight}"
}
