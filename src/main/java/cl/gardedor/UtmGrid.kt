package cl.gardedor

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.atanh
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt

/**
 * Grilla UTM WGS84 fija de 10 metros (baldosa = cuadro de 10×10 m que cae en una zona UTM).
 *
 * Las baldosas no dependen de ningún centro, así que la clave de una baldosa es siempre la misma.
 * La proyección es la serie de Krüger de tercer orden, sin dependencias.
 */
object UtmGrid {

    const val CELL_METERS = 10.0

    private const val A = 6378137.0
    private const val F = 1.0 / 298.257223563
    private const val K0 = 0.9996
    private val N = F / (2 - F)
    private val RECTIFYING_RADIUS = A / (1 + N) * (1 + N * N / 4 + N * N * N * N / 64)
    private val ALPHA = doubleArrayOf(
        N / 2 - 2.0 * N * N / 3 + 5.0 * N * N * N / 16,
        13.0 * N * N / 48 - 3.0 * N * N * N / 5,
        61.0 * N * N * N / 240,
    )
    private val E_FACTOR = 2 * sqrt(N) / (1 + N)

    /** Número de zona UTM 1..60 según la longitud. */
    fun zoneOf(lon: Double): Int = (floor((lon + 180.0) / 6.0).toInt() + 1).coerceIn(1, 60)

    data class Utm(val zone: Int, val south: Boolean, val easting: Double, val northing: Double)

    /** Proyecta lat/lon a UTM (por defecto en su zona natural, o forzada a [zone] para celdas vecinas). */
    fun toUtm(lat: Double, lon: Double, zone: Int = zoneOf(lon)): Utm {
        val latRad = Math.toRadians(lat)
        // Central meridian is zone*6-183. Example: zone 19 is -69°.
        val lonRad = Math.toRadians(lon - (zone * 6.0 - 183.0))
        val t = sinh(atanh(sin(latRad)) - E_FACTOR * atanh(E_FACTOR * sin(latRad)))
        val xi = atan2(t, cos(lonRad))
        val eta = atanh(sin(lonRad) / sqrt(1 + t * t))
        var xiOut = xi
        var etaOut = eta
        for (j in 1..3) {
            etaOut += ALPHA[j - 1] * cos(2 * j * xi) * sinh(2 * j * eta)
            xiOut += ALPHA[j - 1] * sin(2 * j * xi) * cosh(2 * j * eta)
        }
        // The equator counts as north. Southern northings get the 10,000,000 m false northing.
        val south = lat < 0.0
        return Utm(
            zone = zone,
            south = south,
            easting = 500000.0 + K0 * RECTIFYING_RADIUS * etaOut,
            northing = K0 * RECTIFYING_RADIUS * xiOut + if (south) 10_000_000.0 else 0.0,
        )
    }

    /** Una baldosa identificada por zona + índice entero. [key] es su clave estable. */
    data class Cell(val zone: Int, val south: Boolean, val column: Long, val row: Long) {
        /** Clave entera estable: zona, hemisferio e índices enteros de 10 m. */
        val key: Long get() = (((zone * 2L + if (south) 1L else 0L) * 100_000L + column) * 10_000_000L) + row
        val label: String get() = "$zone${if (south) "S" else "N"}-$column-$row"
    }

    fun cellOf(lat: Double, lon: Double): Cell {
        val u = toUtm(lat, lon)
        // floor rounds negative values downward, so cells stay 10 m wide on both sides of zero.
        return Cell(u.zone, u.south, floor(u.easting / CELL_METERS).toLong(), floor(u.northing / CELL_METERS).toLong())
    }

    /**
     * Claves de las baldosas que cubren un radio de [radiusMeters] alrededor de (lat, lon),
     * atravesando la frontera de zona UTM cuando corresponde (proyección forzada a la zona vecina).
     */
    fun cellsAround(lat: Double, lon: Double, radiusMeters: Double): List<Long> {
        val centerZone = zoneOf(lon)
        // Spherical approximation: 111,320 m per degree at the equator, about half that at 60°.
        val metersPerDegreeLon = 111_320.0 * cos(Math.toRadians(lat))
        val zones = mutableListOf(centerZone)
        // Borde occidental de la zona central en longitud.
        val zoneWest = (centerZone - 1) * 6.0 - 180.0
        val nearWest = abs(lon - zoneWest) * metersPerDegreeLon
        val nearEast = abs(zoneWest + 6.0 - lon) * metersPerDegreeLon
        // One extra cell of margin adds the neighbour zone when the boundary is just past the
        // radius.
        if (centerZone > 1 && nearWest <= radiusMeters + CELL_METERS) zones.add(centerZone - 1)
        if (centerZone < 60 && nearEast <= radiusMeters + CELL_METERS) zones.add(centerZone + 1)

        val keys = mutableListOf<Long>()
        for (zone in zones) {
            // Projects into each zone's own frame so the keys match what cellOf gives for points
            // inside that zone.
            val center = toUtm(lat, lon, zone)
            // Inclusive bounds. Example: easting 345678 with radius 25 covers columns
            // 34565..34570.
            val eMin = floor((center.easting - radiusMeters) / CELL_METERS).toLong()
            val eMax = floor((center.easting + radiusMeters) / CELL_METERS).toLong()
            val nMin = floor((center.northing - radiusMeters) / CELL_METERS).toLong()
            val nMax = floor((center.northing + radiusMeters) / CELL_METERS).toLong()
            for (column in eMin..eMax) {
                for (row in nMin..nMax) {
                    // Rows past the equator take the other hemisphere and its false northing, as
                    // cellOf gives them.
                    val northRow = if (center.south) row - 1_000_000L else row
                    keys.add(Cell(zone, northRow < 0, column, if (northRow < 0) northRow + 1_000_000L else northRow).key)
                }
            }
        }
        return keys
    }
}
