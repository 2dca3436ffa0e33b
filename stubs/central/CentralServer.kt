// Stand-in for the central server (not to be had here): a small HTTP server on this machine that
// does the central's work for every call CentralApi makes. The AI analysis is not rebuilt: each
// "analisis" is computed from the visit it received (photos against the catalog type, the
// operator's confirmation and report).
// Start: mvn -B test-compile exec:exec@central [-Dcentral.port=8085 -Dcentral.token=... -Dcentral.catalog=FILE]
package central

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class CentralServer(private val token: String, private val catalogFile: File?) {
    private val visits = mutableMapOf<String, JSONObject>()
    private val photos = mutableMapOf<String, ByteArray>()
    private val ready = mutableSetOf<String>()

    /** Changes in order; the cursor of change i is i + 1. */
    private val changes = mutableListOf<JSONObject>()
    private var server: HttpServer? = null

    init {
        catalog()?.let { changes += JSONObject().put("tipo", "catalogo").put("datos", JSONObject().put("version", it.getInt("version"))) }
    }

    val port: Int get() = server!!.address.port

    /** Listens on the loopback address; port 0 takes a free one. */
    fun start(port: Int): CentralServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/api/v1/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        return this
    }

    fun stop() = server?.stop(0)

    /** A photo received, by its key. */
    @Synchronized fun photo(key: String): ByteArray? = photos[key]

    private fun catalog(): JSONObject? = catalogFile?.takeIf(File::isFile)?.let { JSONObject(it.readText()) }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return reply(exchange, 401, JSONObject().put("error", "token no válido"))
        }
        val path = exchange.requestURI.path.removePrefix("/api/v1/")
        val body = exchange.requestBody.readBytes()
        val method = exchange.requestMethod
        when {
            method == "POST" && path == "visitas" -> {
                val visit = JSONObject(String(body, Charsets.UTF_8))
                visits[visit.getString("visitaId")] = visit
                val keys = visit.optJSONArray("fotos") ?: JSONArray()
                val missing = (0 until keys.length()).map { keys.getString(it) }.filter { it !in photos }
                reply(exchange, 200, JSONObject().put("fotosFaltantes", JSONArray(missing)))
            }
            method == "PUT" && path.startsWith("fotos/") -> {
                // A JPEG starts with the SOI marker FF D8.
                if (body.size < 2 || body[0] != 0xFF.toByte() || body[1] != 0xD8.toByte()) {
                    return reply(exchange, 400, JSONObject().put("error", "la foto no es un JPEG"))
                }
                photos[path.removePrefix("fotos/")] = body
                reply(exchange, 200, JSONObject().put("ok", true))
            }
            method == "POST" && path.startsWith("visitas/") && path.endsWith("/lista") -> {
                val id = path.removePrefix("visitas/").removeSuffix("/lista")
                val visit = visits[id] ?: return reply(exchange, 404, JSONObject().put("error", "visita desconocida"))
                val keys = visit.optJSONArray("fotos") ?: JSONArray()
                if ((0 until keys.length()).any { keys.getString(it) !in photos }) {
                    return reply(exchange, 409, JSONObject().put("error", "faltan fotos de la visita"))
                }
                if (ready.add(id)) {
                    changes += JSONObject().put("tipo", "analisis").put("activoId", visit.getString("activoId"))
                        .put("visitaId", id).put("datos", analysis(visit))
                }
                reply(exchange, 200, JSONObject().put("ok", true))
            }
            method == "GET" && path == "cambios" -> {
                val since = exchange.requestURI.query.orEmpty().split("&")
                    .firstOrNull { it.startsWith("desde=") }?.removePrefix("desde=")?.toIntOrNull() ?: 0
                val from = since.coerceIn(0, changes.size)
                val to = minOf(changes.size, from + PAGE)
                reply(exchange, 200, JSONObject().put("cambios", JSONArray(changes.subList(from, to)))
                    .put("hasta", to).put("mas", to < changes.size))
            }
            method == "GET" && path == "catalogo" ->
                catalog()?.let { reply(exchange, 200, it) } ?: reply(exchange, 404, JSONObject().put("error", "sin catálogo"))
            else -> reply(exchange, 404, JSONObject().put("error", "ruta desconocida: $method /api/v1/$path"))
        }
    }

    /** The analysis of a visit: its photos against the catalog type, and what the operator said. */
    private fun analysis(visit: JSONObject): JSONObject {
        val detail = visit.optJSONObject("visita") ?: JSONObject()
        val fichas = visit.optJSONArray("fichas") ?: JSONArray()
        val rows = (0 until fichas.length()).map { fichas.getJSONObject(it) }
        val kinds = rows.mapNotNull { it.optString("photoKind").takeIf(String::isNotBlank) }.toSet()
        val types = catalog()?.optJSONArray("tipos") ?: JSONArray()
        val type = (0 until types.length()).map { types.getJSONObject(it) }.firstOrNull { it.optString("id") == detail.optString("tipo") }
        val wanted = type?.optJSONArray("fotos") ?: JSONArray()
        val protocolo = JSONArray((0 until wanted.length()).map { wanted.getJSONObject(it) }.map { foto ->
            val id = foto.getString("id")
            when {
                id in kinds -> JSONObject().put("foto", id).put("estado", "presente")
                foto.optBoolean("opcional") -> JSONObject().put("foto", id).put("estado", "no_aplica").put("motivo", "opcional, no se tomó")
                else -> JSONObject().put("foto", id).put("estado", "falta")
            }
        })
        val fotos = JSONArray(rows.filter { it.optString("photoPath").isNotBlank() }
            .map { JSONObject().put("clave", it.getString("photoPath")).put("tipo", it.optString("photoKind").ifBlank { "otra" }) })
        val reporta = detail.optBoolean("reporta")
        val observacion = detail.optString("observacion").trim()
        val resultado = JSONObject().put("protocolo", protocolo).put("fotos", fotos)
        when (detail.optString("confirmacion")) {
            "si" -> resultado.put("comparacion", JSONObject().put("mismo_activo", "si"))
            "no_seguro" -> resultado.put("comparacion", JSONObject().put("mismo_activo", "dudoso").put("por_que", "el operario no está seguro"))
            "no" -> resultado.put("comparacion", JSONObject().put("mismo_activo", "no").put("por_que", "según el operario"))
        }
        val activo = JSONObject().put("revision", "por_revisar")
        if (reporta) {
            resultado.put("hallazgos", JSONArray().put(JSONObject().put("detalle", observacion.ifBlank { "problema reportado" }).put("fuente", "reportado")))
            resultado.put("estado", "malo")
            activo.put("estado", "malo").put("estadoOrigen", "operario")
        }
        return JSONObject().put("resultado", resultado).put("activo", activo)
            .put("revisar", JSONArray(listOfNotNull(observacion.takeIf { it.isNotEmpty() }?.let { "observación: $it" })))
    }

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        const val PAGE = 50

        @JvmStatic
        fun main(args: Array<String>) {
            val server = CentralServer(args.getOrElse(1) { "token-de-prueba" }, args.getOrNull(2)?.let(::File))
                .start(args.getOrNull(0)?.toIntOrNull() ?: 8085)
            println("central: http://localhost:${server.port} (token ${args.getOrElse(1) { "token-de-prueba" }})")
        }
    }
}
