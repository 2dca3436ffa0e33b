/*
 * Turns phone camera observations into ground positions and scores their quality.
 * calibratedAimDirection maps a screen point through the lens intrinsics, an inverted lens-pose
 * quaternion and a row-major device-to-world matrix into an East/North/Up direction with a bearing
 * and an elevation. The Ray values built from such readings go through usableRays, and then one of
 * two estimators runs. intersectBearings crosses two or more bearing lines by weighted least
 * squares. offsetEstimate projects each ray by a ground distance derived from phone height and
 * depression angle. Both estimators work in a flat local east/north plane around the mean phone
 * position and weight each ray by inverse squared GPS accuracy. The remaining helpers give
 * geodesic and spherical distances, forward positions, pressure altitude and error statistics.
 */
package cl.gardedor

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Holds no mutable state, so every function depends only on its arguments and the constants
 * declared here.
 */
object ValidationMath {
    const val DEFAULT_PHONE_HEIGHT_METERS = 1.4
    /**
     * groundDistanceFromDepression rejects shallower depressions; at 1.4 m height, 5° already
     * gives 1.4 / tan 5° ≈ 16.0 m, which exceeds MAX_OFFSET_DISTANCE_METERS, so there the working
     * minimum is about atan(1.4 / 15) ≈ 5.3°.
     */
    const val MIN_DEPRESSION_DEGREES = 5.0
    /**
     * Ground distances above this make groundDistanceFromDepression return null, so the ray leaves
     * offsetEstimate.
     */
    const val MAX_OFFSET_DISTANCE_METERS = 15.0
    /**
     * Compared against effectiveIntersectionAngleDegrees; 15° corresponds to a condition ratio of
     * (sin 15° / 2)² ≈ 0.0167, so this flag fires before the 0.01 "unstable_geometry" test.
     */
    const val MIN_EFFECTIVE_INTERSECTION_ANGLE_DEGREES = 15.0
    // Rays whose aimed bearing differs from the optical axis bearing by more
    // than this are not counted as usable.
    const val MAX_AIM_AXIS_BEARING_DIFFERENCE_DEGREES = 30.0

    /**
     * usableRays requires finite position, bearing and accuracy, accuracy >= 0, heading age <= 1 s
     * and cameraRayCalibrated; a headingAccuracy of 1 or less adds "low_heading_sensor_quality",
     * and rays lacking elevation or height are skipped only by offsetEstimate.
     */
    data class Ray(
        val latitude: Double,
        val longitude: Double,
        val bearingDegrees: Double,
        val gpsAccuracyMeters: Double,
        val headingAccuracy: Int = 3,
        val headingAgeSeconds: Double = 0.0,
        val cameraRayCalibrated: Boolean = true,
        /** Horizontal bearing of the phone camera's optical axis. */
        val opticalAxisBearingDegrees: Double? = null,
        /** Elevation of the aim direction above the horizon; negative when aiming down. */
        val elevationDegrees: Double? = null,
        /** Height of the phone above the ground for this observation. */
        val phoneHeightMeters: Double? = null,
    )

    /**
     * Index lists and per-ray lists (inconsistentRayIndices, rangesMeters, residualsMeters) follow
     * the order of the usable rays after filtering, not the caller's input list; valid is true
     * only when qualityFlags is empty.
     */
    data class Intersection(
        val latitude: Double?,
        val longitude: Double?,
        val rayCount: Int,
        val meanGpsAccuracyMeters: Double,
        val crossTrackRmsMeters: Double?,
        val conditionRatio: Double,
        val minimumIntersectionAngleDegrees: Double,
        val allRaysPointForward: Boolean,
        val inconsistentRayIndices: List<Int>,
        val valid: Boolean,
        val qualityFlags: List<String>,
        val rangesMeters: List<Double>,
        val residualsMeters: List<Double>,
        /** False when the rays were too close to parallel to solve for a point. */
        val coordinateAvailable: Boolean = true,
        val aimAxisMismatchRayCount: Int = 0,
        /** Crossing angle equivalent to [conditionRatio]. */
        val effectiveIntersectionAngleDegrees: Double = 0.0,
    )

    /**
     * distancesMeters, residualsMeters and inconsistentObservationIndices follow the order of the
     * kept observations, not the input rays; excludedObservationCount counts usable rays that
     * lacked elevation, height or an acceptable depression.
     */
    data class OffsetEstimate(
        val latitude: Double,
        val longitude: Double,
        val observationCount: Int,
        val excludedObservationCount: Int,
        val aimAxisMismatchRayCount: Int,
        val distancesMeters: List<Double>,
        val residualsMeters: List<Double>,
        val spreadRmsMeters: Double,
        val meanGpsAccuracyMeters: Double,
        val inconsistentObservationIndices: List<Int>,
        val valid: Boolean,
        val qualityFlags: List<String>,
    )

    /**
     * Converts a normalized screen point into a direction in the Earth frame
     * (x East, y North, z up).
     */
    fun calibratedAimDirection(
        normalizedX: Double,
        normalizedY: Double,
        activeArrayWidth: Double,
        activeArrayHeight: Double,
        intrinsics: DoubleArray,
        lensPose: DoubleArray,
        deviceToWorld: DoubleArray,
        activeArrayLeft: Double = 0.0,
        activeArrayTop: Double = 0.0,
        zoomRatio: Double = 1.0,
    ): AimDirection? {
        // Only the first four intrinsics (read below as fx, fy, cx, cy) must be positive; index 4
        // is the skew term and may be zero or negative.
        if (
            intrinsics.size < 5 ||
            lensPose.size < 4 ||
            deviceToWorld.size < 9 ||
            !listOf(normalizedX, normalizedY, activeArrayWidth, activeArrayHeight).all(Double::isFinite) ||
            activeArrayWidth <= 0.0 ||
            activeArrayHeight <= 0.0 ||
            !intrinsics.take(4).all { it.isFinite() && it > 0.0 } ||
            !zoomRatio.isFinite() || zoomRatio <= 0.0
        ) return null

        // Undo the centered digital zoom before mapping to sensor pixels and
        // applying the intrinsic inverse.
        val u = activeArrayLeft +
            ((normalizedX.coerceIn(0.0, 1.0) - 0.5) / zoomRatio + 0.5) * activeArrayWidth
        // Same mapping as u; for example normalizedY 0.75 with zoom 2 and height 3000 gives top +
        // (0.25 / 2 + 0.5) * 3000 = top + 1875, so zooming pulls points toward the array centre.
        val v = activeArrayTop +
            ((normalizedY.coerceIn(0.0, 1.0) - 0.5) / zoomRatio + 0.5) * activeArrayHeight
        // Inverse of the upper-triangular intrinsic matrix: yCam must come first because the skew
        // term in xCam depends on it.
        val yCam = (v - intrinsics[3]) / intrinsics[1]
        val xCam = (u - intrinsics[2] - intrinsics[4] * yCam) / intrinsics[0]
        // Normalizes the pinhole ray (xCam, yCam, 1), so the camera looks along its own +Z and the
        // vector passed on has unit length.
        val norm = sqrt(xCam * xCam + yCam * yCam + 1.0)

        // The inverted lens pose takes the camera ray into device coordinates;
        // deviceToWorld then takes it to East/North/Up.
        val device = cameraToDevice(lensPose, xCam / norm, yCam / norm, 1.0 / norm) ?: return null
        // deviceToWorld is read row-major: row 0 gives East, row 1 North and row 2 Up.
        val east = deviceToWorld[0] * device[0] +
            deviceToWorld[1] * device[1] +
            deviceToWorld[2] * device[2]
        val north = deviceToWorld[3] * device[0] +
            deviceToWorld[4] * device[1] +
            deviceToWorld[5] * device[2]
        val up = deviceToWorld[6] * device[0] +
            deviceToWorld[7] * device[1] +
            deviceToWorld[8] * device[2]
        val horizontal = hypot(east, north)
        // A direction within about 1e-8 of straight up or down has no defined bearing.
        if (horizontal < 1e-8) return null
        // atan2(east, north) measures clockwise from North; the double modulo maps negatives into
        // [0, 360), for example -30 becomes 330.
        return AimDirection(
            bearingDegrees = (Math.toDegrees(atan2(east, north)) % 360.0 + 360.0) % 360.0,
            elevationDegrees = Math.toDegrees(atan2(up, horizontal)),
            east = east,
            north = north,
            up = up,
        )
    }

    /**
     * bearingDegrees lies in [0, 360) clockwise from North; elevationDegrees is in (-90, 90);
     * east, north and up are the world-frame components the angles were taken from.
     */
    data class AimDirection(
        val bearingDegrees: Double,
        val elevationDegrees: Double,
        val east: Double,
        val north: Double,
        val up: Double,
    )

    /**
     * lensPose is read as (x, y, z, w) with w at index 3; after normalizing, the vector part is
     * negated to form the conjugate, which applies the inverse of the stored rotation.
     */
    private fun cameraToDevice(
        lensPose: DoubleArray,
        x: Double,
        y: Double,
        z: Double,
    ): DoubleArray? {
        /**
         * Both checks return null instead of throwing, so callers of cameraToDevice only need to
         * handle null.
         */
        if (lensPose.size < 4 || !lensPose.take(4).all(Double::isFinite)) return null
        val norm = sqrt(lensPose.take(4).sumOf { it * it })
        if (!norm.isFinite() || norm < 1e-9) return null
        return rotateQuaternion(
            -lensPose[0] / norm,
            -lensPose[1] / norm,
            -lensPose[2] / norm,
            lensPose[3] / norm,
            x,
            y,
            z,
        )
    }

    /** Optical axis (camera +Z) expressed in device coordinates. */
    fun opticalAxisInDevice(lensPose: DoubleArray): DoubleArray? =
        cameraToDevice(lensPose, 0.0, 0.0, 1.0)

    /**
     * True when the lens optical axis points out of the back of the device,
     * within [maxDeviationDegrees] of the device's -Z axis.
     */
    fun lensPoseMatchesBackCamera(
        lensPose: DoubleArray,
        maxDeviationDegrees: Double = MAX_BACK_CAMERA_AXIS_DEVIATION_DEGREES,
    ): Boolean {
        // Android device coordinates put the back-facing direction on -Z, so -axis[2] is the
        // cosine of the angle to it; with 25° the axis must have z <= -0.906.
        val axis = opticalAxisInDevice(lensPose) ?: return false
        return -axis[2] >= cos(Math.toRadians(maxDeviationDegrees))
    }

    /**
     * Builds a back camera lens pose quaternion from the sensor orientation,
     * which must be a multiple of 90°, for example 90° -> [cos 45°, -sin 45°, 0, 0].
     */
    fun backCameraPoseFromSensorOrientation(sensorOrientationDegrees: Int): DoubleArray? {
        // With index 3 (read as w by cameraToDevice) always zero, the result is a half-turn about
        // an axis in the device x-y plane, so camera +Z maps to device -Z for any multiple of 90,
        // negatives included.
        if (sensorOrientationDegrees % 90 != 0) return null
        val half = Math.toRadians(sensorOrientationDegrees / 2.0)
        return doubleArrayOf(cos(half), -sin(half), 0.0, 0.0)
    }

    /**
     * cos 25° ≈ 0.906 is the threshold lensPoseMatchesBackCamera applies to -axis.z by default.
     */
    const val MAX_BACK_CAMERA_AXIS_DEVIATION_DEGREES = 25.0

    /** Smallest absolute angle between two compass bearings. */
    fun bearingDifferenceDegrees(a: Double, b: Double): Double = abs(
        (((a - b) % 360.0 + 540.0) % 360.0) - 180.0
    )

    /**
     * Derives the aiming azimuth and elevation from Android's device-to-world
     * rotation matrix. The device's -Z axis is the optical axis. We return null
     * near zenith/nadir because the azimuth is mathematically undefined there.
     */
    fun backCameraAxisBearingElevation(matrix: FloatArray): Pair<Double, Double>? {
        // The 9-element matrix is read row-major; indices 2, 5 and 8 form its third column, the
        // world image of device +Z, which is negated to get the back-camera axis.
        val east = -matrix[2].toDouble()
        val north = -matrix[5].toDouble()
        val up = -matrix[8].toDouble()
        val horizontal = sqrt(east * east + north * north)
        // A horizontal part below 0.05 means the axis is within about 2.9° (asin 0.05) of
        // vertical.
        if (horizontal < 0.05) return null
        val bearing = (Math.toDegrees(atan2(east, north)) % 360.0 + 360.0) % 360.0
        return bearing to Math.toDegrees(atan2(up, horizontal))
    }

    /**
     * Rotates (x, y, z) by a unit quaternion using t = 2 q×v and v' = v + w t + q×t; a non-unit
     * quaternion would also scale the result, so callers normalize first.
     */
    private fun rotateQuaternion(
        qx: Double,
        qy: Double,
        qz: Double,
        qw: Double,
        x: Double,
        y: Double,
        z: Double,
    ): DoubleArray {
        val tx = 2.0 * (qy * z - qz * y)
        val ty = 2.0 * (qz * x - qx * z)
        val tz = 2.0 * (qx * y - qy * x)
        return doubleArrayOf(
            x + qw * tx + (qy * tz - qz * ty),
            y + qw * ty + (qz * tx - qx * tz),
            z + qw * tz + (qx * ty - qy * tx),
        )
    }

    /**
     * Sphere radius used by haversineMeters and destination; the WGS84 values below serve only the
     * Vincenty path.
     */
    private const val MEAN_EARTH_RADIUS = 6_371_008.8
    private const val WGS84_A = 6_378_137.0
    private const val WGS84_F = 1.0 / 298.257223563
    private const val WGS84_B = WGS84_A * (1.0 - WGS84_F)

    fun geodesicDistanceMeters(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double,
    ): Double {
        // Throws IllegalArgumentException on non-finite input or |latitude| > 90; longitude is not
        // range-checked because only its difference enters periodic trig functions.
        require(listOf(lat1, lon1, lat2, lon2).all(Double::isFinite))
        require(lat1.absoluteValue <= 90.0 && lat2.absoluteValue <= 90.0)
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val deltaLambda = Math.toRadians(lon2 - lon1)
        // Reduced (parametric) latitudes on the ellipsoid, which Vincenty's iteration uses in
        // place of geodetic latitudes.
        val u1 = atan((1.0 - WGS84_F) * tan(phi1))
        val u2 = atan((1.0 - WGS84_F) * tan(phi2))
        val sinU1 = sin(u1)
        val cosU1 = cos(u1)
        val sinU2 = sin(u2)
        val cosU2 = cos(u2)

        // Vincenty's inverse formula on the WGS84 ellipsoid. If it does not
        // converge (nearly antipodal points) the spherical haversine distance
        // is used instead.
        var lambda = deltaLambda
        var sinSigma = 0.0
        var cosSigma = 0.0
        var sigma = 0.0
        var cosSqAlpha = 0.0
        var cos2SigmaM = 0.0
        var converged = false
        // Iterates lambda up to 200 times until successive values differ by less than 1e-12 rad.
        for (iteration in 0 until 200) {
            val sinLambda = sin(lambda)
            val cosLambda = cos(lambda)
            val a = cosU2 * sinLambda
            val b = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda
            sinSigma = hypot(a, b)
            // Coincident points have sinSigma exactly zero, and returning early avoids dividing by
            // it in sinAlpha.
            if (sinSigma == 0.0) return 0.0
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda
            sigma = atan2(sinSigma, cosSigma)
            val sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma
            cosSqAlpha = 1.0 - sinAlpha * sinAlpha
            // For lines along the equator cosSqAlpha is near zero, and cos2SigmaM is set to 0
            // instead of dividing by it.
            cos2SigmaM = if (cosSqAlpha < 1e-15) 0.0 else {
                cosSigma - 2.0 * sinU1 * sinU2 / cosSqAlpha
            }
            val c = WGS84_F / 16.0 * cosSqAlpha * (4.0 + WGS84_F * (4.0 - 3.0 * cosSqAlpha))
            val nextLambda = deltaLambda + (1.0 - c) * WGS84_F * sinAlpha *
                (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1.0 + 2.0 * cos2SigmaM * cos2SigmaM)))
            if (abs(nextLambda - lambda) < 1e-12) {
                converged = true
                break
            }
            lambda = nextLambda
        }
        if (!converged) return haversineMeters(lat1, lon1, lat2, lon2)

        // uSq, bigA and bigB are the series terms of Vincenty's inverse method, taken after
        // convergence from the final cosSqAlpha.
        val uSq = cosSqAlpha * (WGS84_A * WGS84_A - WGS84_B * WGS84_B) / (WGS84_B * WGS84_B)
        val bigA = 1.0 + uSq / 16_384.0 * (4_096.0 + uSq * (-768.0 + uSq * (320.0 - 175.0 * uSq)))
        val bigB = uSq / 1_024.0 * (256.0 + uSq * (-128.0 + uSq * (74.0 - 47.0 * uSq)))
        val deltaSigma = bigB * sinSigma * (
            cos2SigmaM + bigB / 4.0 * (
                cosSigma * (-1.0 + 2.0 * cos2SigmaM * cos2SigmaM) -
                    bigB / 6.0 * cos2SigmaM * (-3.0 + 4.0 * sinSigma * sinSigma) *
                    (-3.0 + 4.0 * cos2SigmaM * cos2SigmaM)
                )
        )
        return WGS84_B * bigA * (sigma - deltaSigma)
    }

    /**
     * Spherical great-circle distance; used only when Vincenty fails to converge.
     */
    private fun haversineMeters(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double,
    ): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dp = p2 - p1
        val dl = Math.toRadians(lon2 - lon1)
        val a = sin(dp / 2).pow(2) + cos(p1) * cos(p2) * sin(dl / 2).pow(2)
        // Clamping a to [0, 1] keeps asin and sqrt defined when rounding pushes a slightly out of
        // range.
        return 2.0 * MEAN_EARTH_RADIUS * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /**
     * Works on the MEAN_EARTH_RADIUS sphere, so it is not an exact inverse of the ellipsoidal
     * geodesicDistanceMeters.
     */
    fun destination(
        lat: Double,
        lon: Double,
        bearingDegrees: Double,
        distanceMeters: Double,
    ): Pair<Double, Double> {
        val angular = distanceMeters / MEAN_EARTH_RADIUS
        val bearing = Math.toRadians(bearingDegrees)
        val p1 = Math.toRadians(lat)
        val l1 = Math.toRadians(lon)
        val p2 = asin(sin(p1) * cos(angular) + cos(p1) * sin(angular) * cos(bearing))
        val l2 = l1 + atan2(
            sin(bearing) * sin(angular) * cos(p1),
            cos(angular) - sin(p1) * sin(p2),
        )
        // Normalizes longitude into [-180, 180): for example 190 becomes (730 % 360) - 180 = -170.
        return Math.toDegrees(p2) to (((Math.toDegrees(l2) + 540.0) % 360.0) - 180.0)
    }

    /**
     * Keeps the well-formed, calibrated rays with fresh heading, then drops those
     * whose aimed bearing disagrees with the optical axis bearing. The second
     * value counts the rays dropped for that disagreement.
     */
    private fun usableRays(rays: List<Ray>): Pair<List<Ray>, Int> {
        // Rays failing any of these tests are dropped silently and are not included in the
        // mismatch count.
        val structurallyUsable = rays.filter { ray ->
            ray.latitude.isFinite() &&
                ray.longitude.isFinite() &&
                ray.bearingDegrees.isFinite() &&
                ray.gpsAccuracyMeters.isFinite() &&
                ray.gpsAccuracyMeters >= 0.0 &&
                ray.headingAgeSeconds.isFinite() &&
                ray.headingAgeSeconds <= 1.0 &&
                ray.cameraRayCalibrated
        }
        // A missing or non-finite optical-axis bearing keeps the ray; otherwise, for example,
        // bearing 10 against axis 45 differs by 35° and is dropped.
        val usable = structurallyUsable.filter { ray ->
            ray.opticalAxisBearingDegrees == null ||
                !ray.opticalAxisBearingDegrees.isFinite() ||
                bearingDifferenceDegrees(
                    ray.bearingDegrees,
                    ray.opticalAxisBearingDegrees,
                ) <= MAX_AIM_AXIS_BEARING_DIFFERENCE_DEGREES
        }
        // Only rays that passed the first filter can be counted as mismatches.
        return usable to (structurallyUsable.size - usable.size)
    }

    /** Horizontal distance to the point where the depressed optical axis hits ground. */
    fun groundDistanceFromDepression(
        heightMeters: Double,
        elevationDegrees: Double,
    ): Double? {
        // For example height 1.4 m at elevation -30° gives depression 30° and 1.4 / tan 30° ≈ 2.42
        // m.
        if (
            !heightMeters.isFinite() ||
            heightMeters <= 0.0 ||
            !elevationDegrees.isFinite()
        ) return null
        val depression = -elevationDegrees
        // Depressions of 90° or more would give zero or negative distances, and shallow ones give
        // long distances that are very sensitive to elevation error.
        if (
            depression < MIN_DEPRESSION_DEGREES ||
            depression >= 90.0
        ) return null
        val distance = heightMeters / tan(Math.toRadians(depression))
        return distance.takeIf { it <= MAX_OFFSET_DISTANCE_METERS }
    }

    fun offsetEstimate(rays: List<Ray>): OffsetEstimate? {
        val (usable, mismatchCount) = usableRays(rays)
        // Pairs each kept ray with its ground distance; rays without elevation or height, or with
        // an out-of-range depression, drop out here.
        val observations = usable.mapNotNull { ray ->
            val elevation = ray.elevationDegrees ?: return@mapNotNull null
            val height = ray.phoneHeightMeters ?: return@mapNotNull null
            val distance = groundDistanceFromDepression(height, elevation)
                ?: return@mapNotNull null
            ray to distance
        }
        if (observations.isEmpty()) return null

        // Local equirectangular frame around the mean position: about 111,320 m per degree of
        // longitude at the equator scaled by cos(latitude), and 110,574 m per degree of latitude.
        val refLat = observations.map { it.first.latitude }.average()
        val refLon = observations.map { it.first.longitude }.average()
        val metersPerDegLon = 111_320.0 * cos(Math.toRadians(refLat))
        // Each observation is projected from the phone position along its
        // bearing by its ground distance, in a local east/north plane.
        val points = observations.map { (ray, distance) ->
            val theta = Math.toRadians(ray.bearingDegrees)
            // Projected point = phone offset from the reference plus distance along the bearing,
            // with sin giving East and cos giving North for a clockwise-from-North bearing.
            Pair(
                (ray.longitude - refLon) * metersPerDegLon + sin(theta) * distance,
                (ray.latitude - refLat) * 110_574.0 + cos(theta) * distance,
            )
        }
        // Accuracy is floored at 1 m, so weights never exceed 1; for example 4 m gives 1/16.
        val weights = observations.map { 1.0 / max(it.first.gpsAccuracyMeters, 1.0).pow(2) }
        val totalWeight = weights.sum()
        // The weighted mean of the projected points is the estimate; a single observation returns
        // its own point with zero residual.
        val east = List(points.size) { weights[it] * points[it].first }.sum() / totalWeight
        val north = List(points.size) { weights[it] * points[it].second }.sum() / totalWeight
        val residuals = points.map { point ->
            hypot(point.first - east, point.second - north)
        }
        // Threshold is the larger of 5 m and twice the ray's GPS accuracy: 2 m accuracy uses 5 m,
        // 4 m accuracy uses 8 m.
        val suspect = residuals.indices.filter { index ->
            residuals[index] > maxOf(5.0, observations[index].first.gpsAccuracyMeters * 2.0)
        }
        val flags = mutableListOf<String>()
        // Any flag makes the estimate invalid, so a single observation is never valid even when
        // otherwise clean.
        if (observations.size < 2) flags += "single_observation"
        if (suspect.isNotEmpty()) flags += "inconsistent_observations"
        if (observations.any { it.first.headingAccuracy <= 1 }) flags += "low_heading_sensor_quality"

        // Converts the local east/north offset back to degrees with the same scale factors used
        // for projection.
        return OffsetEstimate(
            latitude = refLat + north / 110_574.0,
            longitude = refLon + east / metersPerDegLon,
            observationCount = observations.size,
            excludedObservationCount = usable.size - observations.size,
            aimAxisMismatchRayCount = mismatchCount,
            distancesMeters = observations.map { it.second },
            residualsMeters = residuals,
            spreadRmsMeters = sqrt(residuals.map { it * it }.average()),
            meanGpsAccuracyMeters = observations.map { it.first.gpsAccuracyMeters }.average(),
            inconsistentObservationIndices = suspect,
            valid = flags.isEmpty(),
            qualityFlags = flags,
        )
    }

    /**
     * Closed-form weighted least squares in a local east/north plane around the
     * mean observation, weighted by inverse squared GPS accuracy. For line k
     * through the observation point (E_k, N_k):
     *     cos(bearing_k) * E - sin(bearing_k) * N = cos(bearing_k) * E_k - sin(bearing_k) * N_k
     */
    fun intersectBearings(rays: List<Ray>): Intersection? {
        // Fewer than two usable rays gives null; a mismatch-only filtering result is then not
        // reported.
        val (usable, mismatchCount) = usableRays(rays)
        if (usable.size < 2) return null
        val refLat = usable.map { it.latitude }.average()
        val refLon = usable.map { it.longitude }.average()
        val metersPerDegLon = 111_320.0 * cos(Math.toRadians(refLat))
        val points = usable.map {
            Pair(
                (it.longitude - refLon) * metersPerDegLon,
                (it.latitude - refLat) * 110_574.0,
            )
        }
        val directions = usable.map {
            // Folds any bearing into [0, 360) before taking sin (East) and cos (North).
            val theta = Math.toRadians((it.bearingDegrees % 360.0 + 360.0) % 360.0)
            Pair(sin(theta), cos(theta))
        }
        // Pairwise crossing angles are folded into [0, 90] by abs(alignment), so opposite bearings
        // such as 10 and 190 count as 0°.
        val angles = mutableListOf<Double>()
        for (i in directions.indices) {
            for (j in i + 1 until directions.size) {
                val alignment = (
                    directions[i].first * directions[j].first +
                        directions[i].second * directions[j].second
                    ).coerceIn(-1.0, 1.0)
                angles += Math.toDegrees(acos(abs(alignment)))
            }
        }
        val minimumAngle = angles.minOrNull() ?: 0.0
        // Rotating the direction (sinθ, cosθ) by -90° gives the normal (cosθ, -sinθ); line k is
        // the set of points p with normal·(p - p_k) = 0.
        val normals = directions.map { Pair(it.second, -it.first) }
        val weights = usable.map { 1.0 / max(it.gpsAccuracyMeters, 1.0).pow(2) }

        // Accumulates the 2×2 normal equations [saa sab; sab sbb]·[E, N] = [sac, sbc] of the
        // weighted perpendicular-distance fit.
        var saa = 0.0
        var sab = 0.0
        var sbb = 0.0
        var sac = 0.0
        var sbc = 0.0
        for (index in usable.indices) {
            val nx = normals[index].first
            val ny = normals[index].second
            val point = points[index]
            val weight = weights[index]
            val c = nx * point.first + ny * point.second
            saa += weight * nx * nx
            sab += weight * nx * ny
            sbb += weight * ny * ny
            sac += weight * nx * c
            sbc += weight * ny * c
        }
        // det / trace² is unaffected by scaling all weights; for two equally weighted rays at
        // angle φ it equals sin²φ / 4, for example 0.0625 at 30° and 0.25 when perpendicular.
        val det = saa * sbb - sab * sab
        val trace = saa + sbb
        val conditionRatio = if (trace == 0.0) 0.0 else det / (trace * trace)
        val meanGpsAccuracy = usable.map { it.gpsAccuracyMeters }.average()
        val effectiveIntersectionAngle =
            effectiveIntersectionAngleDegrees(conditionRatio)
        // At this near-zero ratio the system is treated as singular: the mean phone position is
        // returned with coordinateAvailable false, no residuals or ranges, and valid false.
        if (conditionRatio < 1e-12) {
            val flags = buildList {
                add("rays_nearly_parallel")
                add("no_stable_intersection")
                if (usable.size < 3) add("too_few_rays_to_assess_consistency")
            }
            return Intersection(
                latitude = refLat,
                longitude = refLon,
                rayCount = usable.size,
                meanGpsAccuracyMeters = meanGpsAccuracy,
                crossTrackRmsMeters = null,
                conditionRatio = conditionRatio,
                minimumIntersectionAngleDegrees = minimumAngle,
                coordinateAvailable = false,
                allRaysPointForward = false,
                inconsistentRayIndices = emptyList(),
                valid = false,
                qualityFlags = flags,
                rangesMeters = emptyList(),
                residualsMeters = emptyList(),
                aimAxisMismatchRayCount = mismatchCount,
                effectiveIntersectionAngleDegrees = effectiveIntersectionAngle,
            )
        }
        // Cramer's rule on the 2×2 system; det is safely nonzero here because the condition ratio
        // passed the check above.
        val east = (sac * sbb - sab * sbc) / det
        val north = (saa * sbc - sab * sac) / det
        // Signed perpendicular distance from each observer's line to the solution; its sign
        // depends on which side of the line the solution lies.
        val residuals = normals.mapIndexed { index, normal ->
            normal.first * (east - points[index].first) +
                normal.second * (north - points[index].second)
        }
        // Distance along each bearing from the observer to the solution; a negative value means
        // the point lies behind that camera.
        val ranges = directions.mapIndexed { index, direction ->
            direction.first * (east - points[index].first) +
                direction.second * (north - points[index].second)
        }
        val rms = sqrt(residuals.map { it * it }.average())
        // Uses the same threshold as offsetEstimate: max(5 m, twice the ray's GPS accuracy).
        val inconsistent = residuals.indices.filter { index ->
            abs(residuals[index]) > maxOf(5.0, usable[index].gpsAccuracyMeters * 2.0)
        }
        val forward = ranges.all { it > 0.0 }
        val flags = mutableListOf<String>()
        if (usable.size < 3) flags += "too_few_rays_to_assess_consistency"
        if (effectiveIntersectionAngle < MIN_EFFECTIVE_INTERSECTION_ANGLE_DEGREES) {
            flags += "rays_nearly_parallel"
        }
        // A ratio of 0.01 is about 11.5° for two equal rays (sin φ = 0.2), so this flag only adds
        // to the 15° parallel flag.
        if (conditionRatio < 0.01) flags += "unstable_geometry"
        if (!forward) flags += "intersection_behind_camera"
        if (inconsistent.isNotEmpty()) flags += "inconsistent_observations"
        if (usable.any { it.headingAccuracy <= 1 }) flags += "low_heading_sensor_quality"

        return Intersection(
            latitude = refLat + north / 110_574.0,
            longitude = refLon + east / metersPerDegLon,
            rayCount = usable.size,
            meanGpsAccuracyMeters = meanGpsAccuracy,
            crossTrackRmsMeters = rms,
            conditionRatio = conditionRatio,
            minimumIntersectionAngleDegrees = minimumAngle,
            coordinateAvailable = true,
            allRaysPointForward = forward,
            inconsistentRayIndices = inconsistent,
            valid = flags.isEmpty(),
            qualityFlags = flags,
            rangesMeters = ranges,
            residualsMeters = residuals,
            aimAxisMismatchRayCount = mismatchCount,
            effectiveIntersectionAngleDegrees = effectiveIntersectionAngle,
        )
    }

    /**
     * Crossing angle of two equally weighted rays that would give this
     * condition ratio; 0.25 corresponds to perpendicular rays.
     */
    fun effectiveIntersectionAngleDegrees(conditionRatio: Double): Double =
        Math.toDegrees(asin((2.0 * sqrt(conditionRatio.coerceIn(0.0, 0.25))).coerceIn(0.0, 1.0)))

    /** Altitude in the standard atmosphere for a pressure in hPa. */
    fun pressureAltitudeStandardMeters(pressureHpa: Double): Double {
        // Standard-atmosphere barometric formula: 1013.25 hPa gives 0 m, and 900 hPa gives about
        // 989 m; non-positive or non-finite pressure throws IllegalArgumentException.
        require(pressureHpa.isFinite() && pressureHpa > 0.0)
        return 44_330.0 * (1.0 - (pressureHpa / 1013.25).pow(0.1903))
    }

    /**
     * sessionsWithReference counts only the finite, non-negative errors kept for statistics, while
     * validRate uses the caller's counts.
     */
    data class ErrorStats(
        val totalSessions: Int,
        val sessionsWithReference: Int,
        val validSessions: Int,
        val validRate: Double,
        val meanMeters: Double?,
        val medianMeters: Double?,
        val maxMeters: Double?,
        val percentile95Meters: Double?,
        val within1m: Int,
        val within2m: Int,
        val within3m: Int,
        val within5m: Int,
    )

    fun errorStats(
        errorsMeters: List<Double>,
        totalSessions: Int,
        validSessions: Int = errorsMeters.size,
    ): ErrorStats {
        /**
         * NaN, infinite and negative errors are dropped before any statistic; the default
         * validSessions still uses the unfiltered list size.
         */
        val sorted = errorsMeters
            .filter { it.isFinite() && it >= 0.0 }
            .sorted()
        /**
         * Even counts average the two middle values, for example [1, 2, 3, 4] gives 2.5.
         */
        val median = when {
            sorted.isEmpty() -> null
            sorted.size % 2 == 1 -> sorted[sorted.size / 2]
            else -> (sorted[sorted.size / 2 - 1] + sorted[sorted.size / 2]) / 2.0
        }
        val p95 = if (sorted.isEmpty()) null else {
            // Nearest-rank percentile: 10 values give rank ceil(9.5) = 10, the largest, and a
            // single value gives rank 1.
            val rank = ceil(sorted.size * 0.95).toInt().coerceAtLeast(1)
            sorted[rank - 1]
        }
        return ErrorStats(
            totalSessions = totalSessions,
            sessionsWithReference = sorted.size,
            validSessions = validSessions,
            validRate = if (totalSessions == 0) 0.0 else validSessions.toDouble() / totalSessions,
            meanMeters = sorted.takeIf { it.isNotEmpty() }?.average(),
            medianMeters = median,
            maxMeters = sorted.maxOrNull(),
            percentile95Meters = p95,
            within1m = sorted.count { it <= 1.0 },
            within2m = sorted.count { it <= 2.0 },
            within3m = sorted.count { it <= 3.0 },
            within5m = sorted.count { it <= 5.0 },
        )
    }
}
