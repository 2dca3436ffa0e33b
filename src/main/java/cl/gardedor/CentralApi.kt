package cl.gardedor

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Cliente HTTP hacia la central, autenticado con un token Bearer.
 *
 * Todos los métodos son síncronos y corren en el hilo que llama.
 */
class CentralApi(
    private val baseUrl: String,
    private val token: String,
    private val timeoutMs: Int = 30_000,
) {
    /** Error de la central; `status` es 0 cuando no hubo conexión. */
    class Failure(val status: Int, message: String) : Exception(message)

    /** Envía la visita y devuelve las claves de las fotos que la central aún no tiene. */
    fun sendVisit(visit: JSONObject): List<String> {
        val bytes = visit.toString().toByteArray(Charsets.UTF_8)
        val json = request("POST", "/api/v1/visitas", bytes, "application/json")
        /**
         * A missing fotosFaltantes field means there are no photos to upload.
         */
        val missing = json.optJSONArray("fotosFaltantes") ?: return emptyList()
        return (0 until missing.length()).map { missing.getString(it) }
    }

    fun sendPhoto(key: String, jpeg: ByteArray) {
        request("PUT", "/api/v1/fotos/$key", jpeg, "image/jpeg")
    }

    fun visitReady(visitId: String) {
        request("POST", "/api/v1/visitas/$visitId/lista", ByteArray(0), "application/json")
    }

    /** Trae un lote de cambios desde `since`; devuelve los cambios, el marcador
     * `hasta` y si el servidor indica que quedan más. */
    fun changes(since: Long): Triple<List<JSONObject>, Long, Boolean> {
        val json = request("GET", "/api/v1/cambios?desde=$since")
        val arr = json.getJSONArray("cambios")
        val list = (0 until arr.length()).map { arr.getJSONObject(it) }
        // A missing mas reads as false, which ends the paging. hasta is required, and getLong
        // throws without it.
        return Triple(list, json.getLong("hasta"), json.optBoolean("mas"))
    }

    fun catalog(): String = request("GET", "/api/v1/catalogo").toString()

    private fun request(method: String, path: String, body: ByteArray? = null, contentType: String? = null): JSONObject {
        val conn = try {
            (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", contentType)
                    setFixedLengthStreamingMode(body.size) // sin reservar otro buffer del mismo tamaño adentro
                    // Writing the body sends the request, so a network failure here falls into the
                    // catch below with status 0, after the connection is released.
                    try { outputStream.use { it.write(body) } } catch (e: IOException) { disconnect(); throw e }
                }
            }
        } catch (e: IOException) {
            // Sin red o conexión rechazada: un fallo de transporte, no de la visita.
            throw Failure(0, "Sin conexión con el servidor: ${e.message}")
        }
        try {
            val status = try {
                // Reading the code waits for the response, and a failure there is also reported as
                // a transport failure with status 0.
                conn.responseCode
            } catch (e: IOException) {
                throw Failure(0, "Sin conexión con el servidor: ${e.message}")
            }
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null when the response has no body, and the text is then empty.
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                val message = try {
                    JSONObject(text).optString("error").takeIf { it.isNotBlank() }
                } catch (e: Exception) {
                    null
                } ?: text.take(200)
                throw Failure(
                    status,
                    if (status == 401) "El token del teléfono no es válido o fue revocado" else "El servidor respondió $status: $message",
                )
            }
            // A success body must be a JSON object. An empty one makes JSONObject throw
            // JSONException rather than Failure.
            return JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }
}
