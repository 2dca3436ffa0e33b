package cl.gardedor

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Rutas de fotos guardadas como clave relativa al directorio `photos`
 * (`<fecha>/<uuid>.jpg`) y resueltas contra `filesDir` al vuelo. Cualquier
 * clave que arranque con "/" se considera una ruta absoluta: se recorta justo
 * después de la marca `/files/photos/` cuando la incluye, y se conserva solo
 * el nombre del archivo cuando no la incluye.
 */
object PhotoPaths {
    private const val MARKER = "/files/photos/"

    fun dir(filesDir: File): File = File(filesDir, "photos")

    fun newFile(filesDir: File): File {
        // Locale.US keeps ASCII digits in the folder name whatever the device locale.
        val day = File(dir(filesDir), SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()))
        day.mkdirs()
        // Only a path is returned; the file itself is not created.
        return File(day, "${UUID.randomUUID()}.jpg")
    }

    /** Clave relativa (base de datos / imports): quita el prefijo absoluto
     *  si lo trae; idempotente sobre claves ya relativas. */
    fun key(path: String): String = if (path.startsWith("/")) {
        // Keeps the text after the first marker, or falls back to the file name.
        // "/a/files/photos/d/x.jpg" gives "d/x.jpg", and "/sdcard/x.jpg" gives "x.jpg".
        File(path).name.let { name -> path.substringAfter(MARKER, name) }
    } else path

    /** Ruta absoluta resoluble en este dispositivo (para la UI); claves vacías
     *  o absolutas se devuelven tal cual. */
    fun full(filesDir: File, key: String): String =
        if (key.isEmpty() || key.startsWith("/")) key else File(dir(filesDir), key).path
}
