package cl.gardedor

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.Random
import kotlin.math.cos
import kotlin.math.pow
import org.osmdroid.util.GeoPoint

/**
 * Prueba de rendimiento sobre la base de datos real; los resultados se
 * entregan a [log] con el prefijo "PRUEBA".
 *
 * Mide:
 * - carga/migración de `records.json` (si existe) a SQLite, y el tamaño final
 *   de `catastro.db`;
 * - memoria de la app (heap máximo vs. usado);
 * - latencia de las consultas del mapa (búsqueda por celdas UTM de ~10 m,
 *   zona del mapa en varios zooms, 50 activos más cercanos) y del resumen de
 *   validación de todas las sesiones;
 * - exportación a GeoJSON.
 *
 * Si se agota la memoria, lo informa y termina.
 */
class LoadBenchmark(
    private val context: Context,
    private val log: (String) -> Unit,
) {
    // Radio de cada búsqueda y número de búsquedas de la prueba.
    private val radiusMeters: Double = 15.0
    private val repetitions: Int = 200

    fun run() {
        val rt = Runtime.getRuntime()
        val json = File(context.filesDir, "records.json")
        log("PRUEBA records.json ${if (json.exists()) "${(json.length() / 1e6).fmt()} MB (se migrará)" else "no existe"} · memoria máx. ${(rt.maxMemory() / 1e6).fmt(0)} MB")
        try {
            val store = RecordStore(context)
            val analysis = SessionAnalysis(store) { 1.6 }
            ms("abrir base de datos (incluye migración si hay JSON)") {
                store.load() // obliga a abrir/crear la base: dispara la migración
            }
            val db = context.getDatabasePath(CatastroDb.NAME)
            log("PRUEBA ${store.recordCount()} registros · ${store.assetCount()} activos · catastro.db ${(db.length() / 1e6).fmt()} MB · memoria usada ${heapMb(rt).fmt(0)} MB")

            val center = store.latestRecord()?.optString("assetId")?.let(store::assetSummary)?.location
                ?: GeoPoint(-33.4594, -70.5863)
            // Ubicaciones de los activos cercanos al centro; sin activos no hay
            // qué medir.
            val pool = store.nearestAssets(center.latitude, center.longitude, 5000)
                .mapNotNull { it.location }
            // Returning here skips every later measurement, including the export.
            if (pool.isEmpty()) {
                log("PRUEBA terminada (sin activos)")
                return
            }
            // Puntos de búsqueda dispersos a ~5 m de activos elegidos al azar
            // (semilla fija para repetir la prueba).
            val rng = Random(7)
            val origins = List(repetitions) {
                val p = pool[rng.nextInt(pool.size)]
                val offM = 5.0
                // Offsets are Gaussian with a 5 m standard deviation, converted to degrees. A
                // degree of longitude shrinks with cos(latitude), to about 92,900 m at -33.46.
                val lat = p.latitude + rng.nextGaussian() * offM / 111_320.0
                val lon = p.longitude +
                    rng.nextGaussian() * offM / (111_320.0 * cos(Math.toRadians(p.latitude)))
                lat to lon
            }
            searchStats("búsqueda por celdas UTM de 10 m (SQLite)", origins) { (la, lo) ->
                store.nearbyAssets(la, lo, radiusMeters).size
            }
            // Zona del mapa en varios zooms: conteo en la caja de la vista y,
            // desde zoom 17 con hasta 2500 activos, marcadores sueltos; si no,
            // grupos por celda más la tira de los 30 más cercanos.
            for (zoom in listOf(15, 17, 20)) {
                // Web Mercator ground resolution for 256-pixel tiles is about 156,543 m per pixel
                // at zoom 0 on the equator. It is scaled by cos(latitude) and halved per zoom
                // level, so at latitude -33.46 and zoom 15 it is about 3.99 m per pixel.
                val mpp = 156_543.03 * cos(Math.toRadians(center.latitude)) / 2.0.pow(zoom)
                // The view is taken as 4800 by 2160 pixels, and one degree of latitude is about
                // 111,320 m. At zoom 15 the half height is about 9,560 m, or 0.086 degrees.
                val halfSpanLat = 4800 * mpp / 2 / 111_320.0
                val halfSpanLon = 2160 * mpp / 2 / (111_320.0 * cos(Math.toRadians(center.latitude)))
                val south = center.latitude - halfSpanLat
                val north = center.latitude + halfSpanLat
                val west = center.longitude - halfSpanLon
                val east = center.longitude + halfSpanLon
                val t0 = SystemClock.elapsedRealtimeNanos()
                val inBox = store.countInBox(south, west, north, east)
                // The count runs first, so the marker query only runs when the box holds at most
                // 2500 assets.
                val pts = if (zoom >= 17 && inBox <= 2500) {
                    val rows = store.assetsInBox(south, west, north, east, 2500)
                    "${rows.size} marcadores"
                } else {
                    val strip = store.nearestAssets(
                        center.latitude, center.longitude, 30,
                        doubleArrayOf(south, west, north, east),
                    )
                    // Both cell sizes work out to 320 view pixels. Each full span covers 4800 or
                    // 2160 pixels and is divided by half that count, then multiplied by 160.
                    val cells = store.clustersInBox(south, west, north, east,
                        halfSpanLat * 2 / 2400 * 160,
                        2 * halfSpanLon / 1080 * 160)
                    "${cells.size} grupos + ${strip.size} en la tira"
                }
                val elapsedMs = (SystemClock.elapsedRealtimeNanos() - t0) / 1e6
                log("PRUEBA zona del mapa en zoom $zoom: ${elapsedMs.fmt(1)} ms · $inBox activos en el área · $pts")
            }
            ms("50 activos más cercanos (elegir activo)") {
                store.nearestAssets(center.latitude, center.longitude, 50)
            }
            ms("resumen de validación (todas las sesiones)") { analysis.allSessionsLight() }

            val exportFile = File(context.cacheDir, "prueba.geojson")
            ms("exportar GeoJSON") {
                // use closes the writer even if writing throws, and the timing includes the final
                // flush.
                FileOutputStream(exportFile).bufferedWriter().use { analysis.writeGeoJson(it) }
            }
            log("PRUEBA GeoJSON ${(exportFile.length() / 1e6).fmt()} MB")
            exportFile.delete()

            log("PRUEBA terminada · memoria usada ${heapMb(rt).fmt(0)} MB")
        } catch (e: OutOfMemoryError) {
            log("PRUEBA sin memoria (OutOfMemoryError) · usada ${heapMb(rt).fmt(0)} MB de ${(rt.maxMemory() / 1e6).fmt(0)} MB")
            log("PRUEBA terminada")
        }
    }

    private fun heapMb(rt: Runtime): Double =
        (rt.totalMemory() - rt.freeMemory()) / 1e6

    private inline fun ms(label: String, block: () -> Unit) {
        // elapsedRealtimeNanos is monotonic, so wall-clock changes do not distort the timings.
        val t0 = SystemClock.elapsedRealtimeNanos()
        block()
        log("PRUEBA $label: ${((SystemClock.elapsedRealtimeNanos() - t0) / 1e6).fmt(1)} ms")
    }

    private fun searchStats(label: String, origins: List<Pair<Double, Double>>, search: (Pair<Double, Double>) -> Int) {
        // Needs at least one origin, or indexing throws. This call is not timed, so cold pages and
        // query planning do not skew the samples.
        search(origins[0]) // calienta páginas y plan de consulta
        val times = DoubleArray(origins.size)
        var candidates = 0
        for ((i, o) in origins.withIndex()) {
            val t0 = SystemClock.elapsedRealtimeNanos()
            candidates += search(o)
            times[i] = (SystemClock.elapsedRealtimeNanos() - t0) / 1e6
        }
        times.sort()
        // With 200 sorted samples, the median is index 100 and p95 is index 190.
        log("PRUEBA $label (radio ${radiusMeters.fmt(0)} m, ${origins.size} búsquedas): mediana ${times[times.size / 2].fmt(3)} ms · p95 ${times[times.size * 95 / 100].fmt(3)} ms · máx ${times.last().fmt(3)} ms · ${(candidates / origins.size.toDouble()).fmt()} candidatos en promedio")
    }

    companion object {
        const val TAG = "Rendimiento"

        /** Registra en logcat (etiqueta Rendimiento) y, si hay base, en su registro de eventos. */
        fun logTo(store: RecordStore?): (String) -> Unit = { msg ->
            Log.i(TAG, msg)
            store?.logEvent(msg)
        }
    }
}
