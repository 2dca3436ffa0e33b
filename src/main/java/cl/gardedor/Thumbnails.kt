package cl.gardedor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.LruCache
import androidx.exifinterface.media.ExifInterface

/** Decodificación local de fotos (BitmapFactory + EXIF) con caché LRU. */
object Thumbnails {
    /**
     * The budget is 16 MiB of pixel memory, because each entry is sized by its byteCount.
     */
    private val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /** Solo consulta la caché; no decodifica. */
    fun cached(path: String, targetPx: Int): Bitmap? = cache.get("$path@$targetPx")

    /** Bloqueante. Submuestrea hasta cerca de [targetPx] y rota según EXIF;
     * con [useCache] = false no lee ni guarda en la caché. */
    fun decode(path: String, targetPx: Int, useCache: Boolean = true): Bitmap? {
        if (useCache) cached(path, targetPx)?.let { return it }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // This pass reads only the dimensions. A file that is not a decodable image yields 0 here.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        // This keeps the longer side at or above targetPx. For example, with a 4000 px side and a
        // target of 512, the sample is 4, giving 1000 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= targetPx) sample *= 2
        val decoded = BitmapFactory.decodeFile(
            path,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null

        // Unreadable EXIF data is treated as no rotation.
        val rotation = try {
            ExifInterface(path).rotationDegrees
        } catch (_: Exception) {
            0
        }
        val oriented = if (rotation == 0) {
            decoded
        } else {
            Bitmap.createBitmap(
                decoded, 0, 0, decoded.width, decoded.height,
                Matrix().apply { postRotate(rotation.toFloat()) }, true,
            )
        }
        // The key includes targetPx, so each size is cached separately, already rotated.
        if (useCache) cache.put("$path@$targetPx", oriented)
        return oriented
    }
}
