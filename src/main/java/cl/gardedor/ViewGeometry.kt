package cl.gardedor

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Pure 2D viewing geometry. WGS84 coordinates (degrees) are projected onto a local
 * tangent plane (inputs are expected to be geographically close, so a flat-earth
 * approximation is used). Angles: bearing 0=north, clockwise, degrees.
 *
 * Free of Android dependencies.
 */
object ViewGeometry {

    private const val METERS_PER_DEG_LAT = 110_574.0 // ~meters per degree of latitude
    private const val METERS_PER_DEG_LON_EQ = 111_320.0 // x cos(lat)

    /** A georeferenced point with a stable identity. */
    data class Asset(val id: String, val lat: Double, val lon: Double, val label: String = id)

    /** A ranked candidate asset for the viewer passband. */
    data class Candidate(
        val asset: Asset,
        val distanceMeters: Double,
        /** Signed angle off the view axis in degrees, or null when bearing unknown. */
        val offsetDegrees: Double?,
        /** At hand, or within the passband while the camera allows aiming (not too elevated). */
        val inView: Boolean,
        /** Another candidate inside this one's silhouette closer to the camera. */
        val blockedBy: Asset? = null,
    )

    const val CANDIDATE_RADIUS_METERS = 20.0
    const val DEFAULT_HORIZONTAL_FOV_DEGREES = 60.0
    const val MAX_CANDIDATES = 4
    const val CROWN_RADIUS_METERS = 2.5
    const val AT_HAND_METERS = 2.0
    const val MAX_ABS_ELEVATION_DEGREES = 60.0
    const val IDEAL_DISTANCE_METERS = 5.0

    /** Repeat-survey lock quality gates. */
    const val STABLE_ACCURACY_METERS = 5.0
    const val STABLE_AGREEMENT_METERS = 1.0

    data class Fix(
        val elapsedSeconds: Double,
        val lat: Double,
        val lon: Double,
        val accuracyMeters: Double,
    )

    /**
     * The two most recent fixes, newest last, if they are trustworthy enough to
     * show a stable spot:
     * - both reporting accuracy at or better than [STABLE_ACCURACY_METERS] (≈5 m);
     * - at least 1 s apart;
     * - within [STABLE_AGREEMENT_METERS] (≈1 m) of each other.
     *
     * Null means "no agreement" (or fewer than two fixes).
     */
    fun stablePair(fixes: List<Fix>): Pair<Fix, Fix>? {
        if (fixes.size < 2) return null
        /**
         * Only the last two entries by list position count; earlier fixes are ignored.
         */
        val a = fixes[fixes.size - 2]
        val b = fixes.last()
        val enough =
            a.accuracyMeters <= STABLE_ACCURACY_METERS &&
                b.accuracyMeters <= STABLE_ACCURACY_METERS &&
                (b.elapsedSeconds - a.elapsedSeconds) >= 1.0 &&
                distanceMeters(a.lat, a.lon, b.lat, b.lon) <= STABLE_AGREEMENT_METERS
        return if (enough) a to b else null
    }

    /** Projects (lat, lon) to local meters relative to origin (east, north). */
    fun toLocal(originLat: Double, originLon: Double, lat: Double, lon: Double): Pair<Double, Double> {
        // Longitude spacing shrinks with cos(latitude). At 60° one degree is about 55,660 m.
        val east = (lon - originLon) * METERS_PER_DEG_LON_EQ * cos(Math.toRadians(originLat))
        val north = (lat - originLat) * METERS_PER_DEG_LAT
        return east to north
    }

    /** Bearing from one point to another in degrees, 0=north, clockwise, 0..360. */
    fun bearing(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): Double {
        val (east, north) = toLocal(fromLat, fromLon, toLat, toLon)
        val degrees = Math.toDegrees(atan2(east, north))
        // atan2 yields -180..180 degrees; this maps it into [0, 360).
        return (degrees + 360.0) % 360.0
    }

    /** Signed smallest angle difference `a - b`, in (-180, 180]. */
    fun signedBearingDifference(a: Double, b: Double): Double {
        // Adding 540 keeps the value positive before the second modulo, since Kotlin's % keeps the
        // dividend's sign. For a=10, b=350: (-340+540)%360-180 = 20.
        val diff = ((a - b) % 360.0 + 540.0) % 360.0 - 180.0
        // Normalize -180 to +180 so an asset directly behind is +180, not -180.
        return if (diff == -180.0) 180.0 else diff
    }

    /** Flat-plane distance in meters on the local tangent plane. */
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val (east, north) = toLocal(lat1, lon1, lat2, lon2)
        return hypot(east, north)
    }

    /** Offsets a WGS84 point by `distanceMeters` along `bearingDegrees`. */
    fun project(lat: Double, lon: Double, bearingDegrees: Double, distanceMeters: Double): Pair<Double, Double> {
        val theta = Math.toRadians(bearingDegrees)
        val latRad = Math.toRadians(lat)
        val projectedLat = lat + distanceMeters * cos(theta) / METERS_PER_DEG_LAT
        val metersPerDegLon = METERS_PER_DEG_LON_EQ * cos(latRad)
        // This divisor approaches zero near the poles, so latitude must stay well away from ±90°.
        val projectedLon = lon + distanceMeters * sin(theta) / metersPerDegLon
        return projectedLat to projectedLon
    }

    /**
     * Ranks assets for the viewer passband around a GPS fix and a camera bearing.
     * Inside the passband sorts first by unblocked, then by a combined centering and
     * range score; offscreen-but-nearby after, nearest first. Each candidate carries
     * the asset that visually occludes it, if any.
     */
    fun rank(
        lat: Double,
        lon: Double,
        bearingTrue: Double?,
        elevation: Double?,
        horizontalFovDegrees: Double,
        assets: List<Asset>,
        radiusMeters: Double = CANDIDATE_RADIUS_METERS,
        limit: Int = MAX_CANDIDATES,
    ): List<Candidate> {
        val half = horizontalFovDegrees / 2.0
        // An unknown bearing prevents aiming; an unknown elevation does not.
        val aimable = bearingTrue != null && (elevation == null || abs(elevation) <= MAX_ABS_ELEVATION_DEGREES)
        val nearby = assets
            .map { it to distanceMeters(lat, lon, it.lat, it.lon) }
            .filter { it.second <= radiusMeters }
        val candidates = nearby.map { (asset, distance) ->
            val offset = bearingTrue?.let { signedBearingDifference(bearing(lat, lon, asset.lat, asset.lon), it) }
            // At-hand subjects count as in view regardless of aim.
            val inView = distance < AT_HAND_METERS || (aimable && offset != null && abs(offset) <= half)
            // At-hand, offscreen or bearing-less candidates are never marked as blocked.
            val blockedBy: Asset? = if (!inView || offset == null || distance < AT_HAND_METERS) {
                null
            } else {
                // Takes the first match in input order, not the nearest blocker. The blocker must
                // be outside arm's reach and over 1 m closer, and its bearing must lie within its
                // own crown half-angle of this asset's offset.
                nearby.firstOrNull { (other, otherDistance) ->
                    other.id != asset.id &&
                        otherDistance >= AT_HAND_METERS &&
                        otherDistance < distance - 1.0 &&
                        bearingTrue != null &&
                        abs(signedBearingDifference(bearing(lat, lon, other.lat, other.lon), bearingTrue) - offset) <
                        crownHalfAngleDegrees(otherDistance)
                }?.first
            }
            Candidate(asset, distance, offset, inView, blockedBy)
        }
        // Inside the band: clear subjects before blocked ones, then best-aimed and
        // best-ranged. Outside: nearest first.
        val (inView, offscreen) = candidates.partition { it.inView }
        // False sorts before true, so unblocked candidates come first. In the score, offset 15°
        // with a 60° FOV gives 0.5, and 10 m range gives 1.0, for 1.5 in total. A null offset only
        // occurs at hand, so those rank on distance alone.
        val quality = compareBy<Candidate>(
            { it.blockedBy != null },
            { abs(it.offsetDegrees ?: 0.0) / half + abs(it.distanceMeters - IDEAL_DISTANCE_METERS) / IDEAL_DISTANCE_METERS },
        )
        // The limit applies after joining, so offscreen candidates only fill slots left by in-view
        // ones.
        return (inView.sortedWith(quality) + offscreen.sortedBy { it.distanceMeters }).take(limit)
    }

    /** A portrait phone photo's horizontal FOV from the camera's sensor short-side size and focal length. */
    fun portraitPhotoHorizontalFov(sensorShortSideMm: Double, focalMm: Double): Double =
        Math.toDegrees(2.0 * atan(sensorShortSideMm / 2.0 / focalMm))

    /** Half the crown's angular width as seen from `distanceMeters` (radians → degrees). */
    fun crownHalfAngleDegrees(distanceMeters: Double): Double =
        Math.toDegrees(atan(CROWN_RADIUS_METERS / distanceMeters))
}
