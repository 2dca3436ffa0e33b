/*
 * Turns the raw JSON rows held by RecordStore into per-session evaluations, then into GeoJSON
 * features and accuracy statistics. evaluate groups rows by asset and session, merges their
 * samples, photos and photo metadata, and derives three position estimates: a GPS mean, a bearing
 * triangulation and an offset estimate. Each estimate is compared with the session's reference
 * point when that reference has latitude and longitude. statsJson aggregates evaluations by
 * estimation method and reference quality, assetFeature builds one Feature per asset, and
 * writeGeoJson streams every feature before appending the collection-wide statistics. Constructing
 * the class installs summarize into the store, so RecordStore's asset summaries rely on an
 * instance having been created.
 */
package cl.gardedor

import android.hardware.SensorManager
import java.io.File
import java.io.Writer
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.GeoPoint

/**
 * Pure derivation over [RecordStore]'s rows: per-session GPS means, photo-bearing
 * triangulation estimates, offset estimates, reference-error statistics, and the per-asset
 * GeoJSON feature.
 */
class SessionAnalysis(
    private val store: RecordStore,
    /** Camera height used when a photo's metadata does not carry one. */
    private val defaultPhoneHeight: () -> Double,
) {
    /**
     * One evaluated session. The rows, samples, photos and metadata lists hold the raw material,
     * which allSessionsLight and writeGeoJson replace with empty lists so that only the derived
     * numbers stay in memory. geometricallyValid and offsetValid copy the "valid" flag of the
     * matching estimate and are false when that estimate or flag is absent. errorMeters is set
     * only when the triangulation has a real intersection point and the reference has coordinates.
     */
    data class SessionEvaluation(
        val assetId: String,
        val sessionId: String,
        val assetName: String,
        val timestamp: Long,
        val rows: List<JSONObject>,
        val samples: List<JSONObject>,
        val photos: List<String>,
        val metadata: List<JSONObject>,
        val reference: JSONObject?,
        val triangulation: JSONObject?,
        val errorMeters: Double?,
        val geometricallyValid: Boolean,
        val offset: JSONObject?,
        val offsetErrorMeters: Double?,
        val offsetValid: Boolean,
        /** Session mean GPS position (readings taken at the trunk, before photos). */
        val gpsPosition: GeoPoint? = null,
        val gpsMeanAccuracyMeters: Double? = null,
        val gpsDispersionRmsMeters: Double? = null,
        val gpsErrorMeters: Double? = null,
        val gpsReadingCount: Int = 0,
    )

    /**
     * The hook is assigned during construction, so the store can call summarize only once this
     * object exists; a second SessionAnalysis built on the same store overwrites the hook.
     */
    init {
        // Lets RecordStore build its asset summaries from this class's session evaluation.
        store.summarize = ::summarize
    }

    /**
     * Evaluates every session of one asset from the store's rows; the result is sorted by session
     * timestamp, oldest first.
     */
    fun sessionEvaluations(assetId: String): List<SessionEvaluation> = evaluate(store.assetRows(assetId))

    /**
     * Evaluates every asset but keeps only the derived fields of each session, so memory grows
     * with the number of sessions rather than with the raw rows.
     */
    fun allSessionsLight(): List<SessionEvaluation> {
        val all = mutableListOf<SessionEvaluation>()
        store.forEachAssetRows { _, rows ->
            evaluate(rows).mapTo(all) { evaluation ->
                evaluation.copy(rows = emptyList(), samples = emptyList(), photos = emptyList(), metadata = emptyList())
            }
        }
        // Each asset's list is already sorted, but the concatenation across assets is not, so a
        // global sort by timestamp is still needed.
        return all.sortedBy { it.timestamp }
    }

    /**
     * Groups rows into sessions and evaluates each group independently; groupBy keeps groups in
     * first-seen order, and the final sortedBy orders them by their newest row timestamp.
     */
    fun evaluate(rows: List<JSONObject>): List<SessionEvaluation> = rows
        .withIndex()
        .groupBy({ indexedRow ->
            val row = indexedRow.value
            // The group key is the pair (assetId, sessionId). A row without assetId falls back to
            // its id, and without that to record-<index>; sessionId falls back the same way. A row
            // {id: "a1"} therefore gets the key (a1, a1), and a row with neither field at index 3
            // gets (record-3, session-3) and forms a session of its own.
            row.optString("assetId", row.optString("id", "record-${indexedRow.index}")) to
                row.optString("sessionId", row.optString("id", "session-${indexedRow.index}"))
        }, { it.value })
        .map { (key, sessionRows) ->
            val (assetId, sessionId) = key
            // The last row in the session carrying an inline reference wins; otherwise the store's
            // reference for the asset is used. Both are re-parsed from their string form, so the
            // evaluation holds its own copy rather than the row's or the store's object.
            val reference = sessionRows.mapNotNull { row -> row.optJSONObject("reference")?.let { JSONObject(it.toString()) } }.lastOrNull()
                ?: store.references.optJSONObject(assetId)?.let { JSONObject(it.toString()) }
            // Samples are keyed by timestamp so that a sample repeated across rows is kept once. A
            // later copy replaces the earlier one but keeps its first insertion position. A sample
            // without a timestamp falls back to its array index, so untimed samples at the same
            // index in different rows overwrite each other.
            val samples = LinkedHashMap<Long, JSONObject>()
            // Ordered set: a path listed both as photoPath and inside photos, or in several rows,
            // appears once, in first-seen order.
            val photos = linkedSetOf<String>()
            val metadata = linkedMapOf<String, JSONObject>()
            sessionRows.forEachIndexed { rowIndex, row ->
                row.optString("photoPath").takeIf(String::isNotBlank)?.let(photos::add)
                val rowPhotos = row.optJSONArray("photos") ?: JSONArray()
                repeat(rowPhotos.length()) { index -> photos += rowPhotos.getString(index) }
                // Metadata is keyed by its file name, so a later row describing the same file
                // replaces the earlier entry. Metadata without a file name is keyed by
                // photo-<rowIndex>, which is unique within the session.
                row.optJSONObject("photoMetadata")?.let { metadata[it.optString("file", "photo-$rowIndex")] = it }
                val rowSamples = row.optJSONArray("samples") ?: JSONArray()
                repeat(rowSamples.length()) { index ->
                    val sample = rowSamples.getJSONObject(index)
                    samples[sample.optLong("timestamp", index.toLong())] = sample
                }
            }
            val sessionMetadata = metadata.values.toList()
            // Triangulation and offset both read the same merged metadata, via photoRays, so they
            // are built from the same set of photos.
            val triangulation = triangulatePhotoBearings(sessionMetadata)
            // intersectionPointAvailable defaults to true when the key is missing, so only an
            // explicit false or a null or absent latitude marks the estimate as having no point to
            // measure against.
            val trueTriangulationAvailable = triangulation != null &&
                triangulation.optBoolean("intersectionPointAvailable", true) && !triangulation.isNull("latitude")
            // Distance from the triangulated point to the reference, taken from
            // ValidationMath.geodesicDistanceMeters; it stays null when either side lacks
            // coordinates.
            val error = triangulation?.takeIf { trueTriangulationAvailable }?.let { estimate ->
                reference?.takeIf { it.has("latitude") && it.has("longitude") }?.let { referenceJson ->
                    ValidationMath.geodesicDistanceMeters(
                        estimate.optDouble("latitude"), estimate.optDouble("longitude"),
                        referenceJson.getDouble("latitude"), referenceJson.getDouble("longitude"),
                    )
                }
            }
            // offsetEstimateJson always writes latitude and longitude, so the getDouble calls
            // below do not meet a missing key.
            val offset = offsetEstimateJson(sessionMetadata)
            val offsetError = offset?.let { estimate ->
                reference?.takeIf { it.has("latitude") && it.has("longitude") }?.let { referenceJson ->
                    ValidationMath.geodesicDistanceMeters(
                        estimate.getDouble("latitude"), estimate.getDouble("longitude"),
                        referenceJson.getDouble("latitude"), referenceJson.getDouble("longitude"),
                    )
                }
            }
            // Only samples carrying both coordinates count as GPS readings; samples holding other
            // data are ignored here.
            val sessionGpsReadings = samples.values.filter { it.has("latitude") && it.has("longitude") }
            // When the session has no coordinate samples, the last row that stores a precomputed
            // meanGpsLatitude and meanGpsLongitude supplies position, accuracy, dispersion and
            // reading count instead.
            val gpsFallback = if (sessionGpsReadings.isNotEmpty()) null
            else sessionRows.lastOrNull { it.has("meanGpsLatitude") && it.has("meanGpsLongitude") }
            val position = when {
                // Plain arithmetic mean of the degrees. For example, readings at latitudes -33.0
                // and -33.2 give -33.1.
                sessionGpsReadings.isNotEmpty() -> GeoPoint(
                    sessionGpsReadings.map { it.getDouble("latitude") }.average(),
                    sessionGpsReadings.map { it.getDouble("longitude") }.average(),
                )
                gpsFallback != null -> GeoPoint(
                    gpsFallback.getDouble("meanGpsLatitude"), gpsFallback.getDouble("meanGpsLongitude"))
                else -> null
            }
            // Root mean square of each reading's distance to the mean point. Distances of 1 m and
            // 3 m give sqrt((1 + 9) / 2) ≈ 2.24 m.
            val dispersion = when {
                sessionGpsReadings.isNotEmpty() -> position?.let { point ->
                    sqrt(sessionGpsReadings.map { reading ->
                        val gap = ValidationMath.geodesicDistanceMeters(
                            point.latitude, point.longitude, reading.getDouble("latitude"), reading.getDouble("longitude"))
                        gap * gap
                    }.average())
                }
                // A stored dispersion that is missing or not finite becomes null rather than NaN.
                gpsFallback != null -> gpsFallback.optDouble("dispersionRmsMeters", Double.NaN).takeIf { it.isFinite() }
                else -> null
            }
            // GPS error is the distance from the session's mean position to the reference,
            // whichever of the two position sources produced that mean.
            val gpsError = position?.let { point ->
                reference?.takeIf { it.has("latitude") && it.has("longitude") }?.let { referenceJson ->
                    ValidationMath.geodesicDistanceMeters(
                        point.latitude, point.longitude, referenceJson.getDouble("latitude"), referenceJson.getDouble("longitude"))
                }
            }
            // groupBy never yields an empty group, so last() always finds a row.
            val lastRow = sessionRows.last()
            // The name falls back to "Activo " plus the first eight characters of the asset id.
            // The timestamp is the newest row's, and a row without one counts as 0 because optLong
            // defaults to 0.
            SessionEvaluation(
                assetId, sessionId, lastRow.optString("assetName").ifBlank { "Activo ${assetId.take(8)}" },
                sessionRows.maxOfOrNull { it.optLong("timestamp") } ?: 0L, sessionRows, samples.values.toList(),
                photos.toList(), sessionMetadata, reference, triangulation, error,
                triangulation?.optBoolean("valid", false) ?: false, offset, offsetError,
                offset?.optBoolean("valid", false) ?: false,
                position,
                (if (sessionGpsReadings.isNotEmpty()) sessionGpsReadings.mapNotNull {
                    // Only finite accuracies are averaged; if no reading reports one, the mean
                    // accuracy is null rather than NaN.
                    it.optDouble("accuracyMeters", Double.NaN).takeIf(Double::isFinite)
                }.takeIf { it.isNotEmpty() }?.average() else gpsFallback?.optDouble("meanGpsAccuracyMeters", Double.NaN)?.takeIf { it.isFinite() }),
                dispersion, gpsError,
                if (sessionGpsReadings.isNotEmpty()) sessionGpsReadings.size else gpsFallback?.optInt("gpsReadingCount", 0) ?: 0,
            )
        }
        .sortedBy { it.timestamp }

    /**
     * Aggregates error statistics for one method over one reference-quality population. A null
     * referenceQuality keeps every session. Any other value keeps only sessions whose reference
     * quality equals it, which drops sessions without a reference. Any method other than gps or
     * offset is treated as triangulation.
     */
    fun statsJson(
        sessions: List<SessionEvaluation>,
        referenceQuality: String? = null,
        method: String = "triangulation",
    ): JSONObject {
        val eligible = if (referenceQuality == null) sessions
        else sessions.filter { it.reference?.optString("quality") == referenceQuality }
        val valid = eligible.filter { session -> isValidFor(method, session) }
        // A valid session whose error is null, because it has no usable reference, counts toward
        // valid.size but contributes no error value.
        val validErrors = valid.mapNotNull { errorFor(method, it) }
        // errorStats receives the errors together with both population sizes, so its rates are
        // relative to the eligible sessions.
        val stats = ValidationMath.errorStats(validErrors, eligible.size, valid.size)
        return JSONObject()
            .put("method", method)
            .put("referenceQuality", referenceQuality ?: "all")
            .put("totalSessions", stats.totalSessions)
            .put("sessionsWithReferenceAndValidEstimate", stats.sessionsWithReference)
            .put("sessionsWithReference", eligible.count { it.reference != null })
            .put("validGeometricSessions", stats.validSessions)
            .put("validRate", stats.validRate)
            .put("meanErrorMeters", stats.meanMeters ?: JSONObject.NULL)
            .put("medianErrorMeters", stats.medianMeters ?: JSONObject.NULL)
            .put("maximumErrorMeters", stats.maxMeters ?: JSONObject.NULL)
            .put("percentile95ErrorMeters", stats.percentile95Meters ?: JSONObject.NULL)
            .put("within1m", stats.within1m)
            .put("within2m", stats.within2m)
            .put("within3m", stats.within3m)
            .put("within5m", stats.within5m)
            .put(
                "errorMetricPopulation",
                "sessions with reference and valid geometry; GPS precision is not treated as true error"
            )
    }

    /**
     * For the gps method, having a mean position is enough. The other methods use the validity
     * flag copied from their estimate's JSON.
     */
    private fun isValidFor(method: String, s: SessionEvaluation): Boolean =
        if (method == "gps") s.gpsPosition != null
        else if (method == "offset") s.offsetValid
        else s.geometricallyValid

    /**
     * Picks the error field that matches the validity rule in isValidFor, so statistics for a
     * method combine its own flag with its own error.
     */
    private fun errorFor(method: String, s: SessionEvaluation): Double? =
        if (method == "gps") s.gpsErrorMeters
        else if (method == "offset") s.offsetErrorMeters
        else s.errorMeters

    /**
     * Needs full evaluations: with the light copies, whose rows are emptied, newestRow is null and
     * no feature is produced.
     */
    private fun assetFeature(assetId: String, assetSessions: List<SessionEvaluation>): JSONObject? {
        val rows = assetSessions.flatMap { it.rows }
        val newestRow = rows.maxByOrNull { it.optLong("timestamp") } ?: return null
        // Unlike evaluate, the asset feature prefers the store's reference and only then the
        // newest session's inline reference.
        val reference = store.references.optJSONObject(assetId)?.let { JSONObject(it.toString()) }
            ?: assetSessions.mapNotNull { it.reference }.lastOrNull()
        val gps = gpsAssetPosition(assetSessions)
        // Each coordinate falls back separately: GPS mean, then reference, then the newest row.
        // optDouble yields NaN when that row lacks the key, and the feature is then unlocated.
        val latitude = gps?.latitude
            ?: reference?.takeIf { it.has("latitude") }?.optDouble("latitude")
            ?: newestRow.optDouble("latitude")
        val longitude = gps?.longitude
            ?: reference?.takeIf { it.has("longitude") }?.optDouble("longitude")
            ?: newestRow.optDouble("longitude")
        // A feature whose coordinates cannot be found keeps its properties but gets a null
        // geometry and no grid cell.
        val located = !latitude.isNaN() && !longitude.isNaN()
        val sessions = JSONArray()
        assetSessions.forEach { session ->
            val error = session.errorMeters
            sessions.put(JSONObject()
                .put("sessionId", session.sessionId).put("timestamp", session.timestamp)
                .put("gpsPosition", session.gpsPosition?.let {
                    JSONObject().put("latitude", it.latitude).put("longitude", it.longitude)
                        .put("readingCount", session.gpsReadingCount)
                        .put("meanAccuracyMeters", session.gpsMeanAccuracyMeters ?: JSONObject.NULL)
                        .put("dispersionRmsMeters", session.gpsDispersionRmsMeters ?: JSONObject.NULL)
                } ?: JSONObject.NULL)
                .put("gpsReferenceErrorMeters", session.gpsErrorMeters ?: JSONObject.NULL)
                .put("geometricallyValid", session.geometricallyValid)
                .put("samples", JSONArray(session.samples))
                .put("photoFiles", JSONArray(session.photos.map(PhotoPaths::key)))
                .put("photoMetadata", JSONArray(session.metadata))
                .put("reference", session.reference ?: JSONObject.NULL)
                .put("triangulation", session.triangulation ?: JSONObject.NULL)
                .apply {
                    // The within-N flags use inclusive limits: an error of exactly 2.0 m counts as
                    // within 2 m.
                    if (error != null) {
                        put("referenceErrorMeters", error)
                        put("within1m", error <= 1.0); put("within2m", error <= 2.0)
                        put("within3m", error <= 3.0); put("within5m", error <= 5.0)
                    } else put("referenceErrorMeters", JSONObject.NULL)
                }
                .put("accuracyStatisticsEligible", session.geometricallyValid && error != null)
                .put("offsetEstimate", session.offset ?: JSONObject.NULL)
                .put("offsetEstimateValid", session.offsetValid)
                .put("offsetReferenceErrorMeters", session.offsetErrorMeters ?: JSONObject.NULL))
        }
        // Local shorthand for the triangulation statistics of one quality population, limited to
        // this asset's sessions.
        fun sessionScoped(quality: String, method: String = "triangulation") = statsJson(assetSessions, quality, method)
        // Attributes are re-parsed before output so that the feature holds its own copy; a blank
        // or null type is written as JSON null.
        val attributes = store.attributesOf(assetId)
        return JSONObject().put("type", "Feature")
            .put("geometry", if (located) JSONObject().put("type", "Point").put("coordinates", JSONArray().put(longitude).put(latitude)) else JSONObject.NULL)
            .put("properties", JSONObject()
                .put("assetId", assetId).put("assetName", newestRow.optString("assetName").ifBlank { "Activo ${assetId.take(8)}" })
                .put("assetType", attributes?.takeIf { !it.isNull("type") }?.optString("type")?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                .put("attributes", attributes?.let { JSONObject(it.toString()) } ?: JSONObject.NULL)
                .put("reference", reference ?: JSONObject.NULL)
                .put("referenceQuality", reference?.optString("quality") ?: "none")
                .put("gridCell", if (located) UtmGrid.cellOf(latitude, longitude).label else JSONObject.NULL)
                .put("geometrySource", when {
                    // The label follows only which source object exists, tested in the same order
                    // as the coordinate fallbacks above.
                    gps != null -> "gps_mean_of_session_readings"
                    reference != null -> "reference_point"
                    else -> "legacy_selected_point"
                })
                .put("sessions", sessions)
                .put("statistics", JSONObject()
                    .put("gpsMethod", JSONObject()
                        .put("allReferences", statsJson(assetSessions, null, "gps"))
                        .put("approximateMap", statsJson(assetSessions, "approximate_map", "gps"))
                        .put("verifiedTopographic", statsJson(assetSessions, "verified_topographic", "gps")))
                    .put("allReferences", statsJson(assetSessions))
                    .put("approximateMap", sessionScoped("approximate_map"))
                    .put("verifiedTopographic", sessionScoped("verified_topographic"))
                    .put("offsetMethod", JSONObject()
                        .put("allReferences", statsJson(assetSessions, null, "offset"))
                        .put("approximateMap", statsJson(assetSessions, "approximate_map", "offset"))
                        .put("verifiedTopographic", statsJson(assetSessions, "verified_topographic", "offset")))))
    }

    /**
     * Streams the FeatureCollection one asset at a time, so only one asset's full evaluation is
     * held at once. The writer is flushed but not closed, so the caller keeps ownership of it.
     */
    fun writeGeoJson(out: Writer) {
        val sessionEvaluations = mutableListOf<SessionEvaluation>()
        // The outer JSON is written by hand so that features can be appended as they are built,
        // instead of assembling one large JSONObject.
        out.write("{\n\"type\": \"FeatureCollection\",\n\"features\": [\n")
        // Tracks whether a comma is needed. Assets that yield no feature are skipped without
        // leaving a stray separator.
        var wroteFeature = false
        store.forEachAssetRows { assetId, rows ->
            val assetSessions = evaluate(rows)
            // Keeps a light copy of each session for the collection-wide statistics, emptying the
            // bulky lists once the feature has used them.
            sessionEvaluations += assetSessions.map {
                it.copy(rows = emptyList(), samples = emptyList(), photos = emptyList(), metadata = emptyList())
            }
            assetFeature(assetId, assetSessions)?.let { feature ->
                if (wroteFeature) out.write(",\n")
                out.write(feature.toString()); wroteFeature = true
            }
        }
        // The collection-wide statistics mirror the per-asset block in assetFeature, but over
        // every session of every asset.
        val validation = JSONObject()
            .put("gpsMethod", JSONObject()
                .put("allReferences", statsJson(sessionEvaluations, null, "gps"))
                .put("approximateMap", statsJson(sessionEvaluations, "approximate_map", "gps"))
                .put("verifiedTopographic", statsJson(sessionEvaluations, "verified_topographic", "gps")))
            .put("allReferences", statsJson(sessionEvaluations))
            .put("approximateMap", statsJson(sessionEvaluations, "approximate_map"))
            .put("verifiedTopographic", statsJson(sessionEvaluations, "verified_topographic"))
            .put("offsetMethod", JSONObject()
                .put("allReferences", statsJson(sessionEvaluations, null, "offset"))
                .put("approximateMap", statsJson(sessionEvaluations, "approximate_map", "offset"))
                .put("verifiedTopographic", statsJson(sessionEvaluations, "verified_topographic", "offset")))
        // Describes the calculations next to the data. Thresholds come from the ValidationMath
        // constants, so the written values match the ones used; minimumConditionRatio is written
        // as a literal.
        val parameters = JSONObject()
            .put("triangulation", "weighted least-squares intersection of forward horizontal bearing rays in a local ENU tangent plane")
            .put("distance", "WGS84 ellipsoidal inverse geodesic (Vincenty; haversine fallback on non-convergence)")
            .put("rayBearing", "PreviewView metering point mapped using Camera2 intrinsic calibration and lens pose quaternion, combined with rotation-vector orientation and magnetic declination")
            .put("minimumEffectiveIntersectionAngleDegrees", ValidationMath.MIN_EFFECTIVE_INTERSECTION_ANGLE_DEGREES)
            .put("minimumConditionRatio", 0.01)
            .put("effectiveIntersectionAngle", "asin(2*sqrt(det/trace^2)) of the weighted normal matrix; the minimum pairwise angle is descriptive only")
            .put("maximumAimToOpticalAxisBearingDifferenceDegrees", ValidationMath.MAX_AIM_AXIS_BEARING_DIFFERENCE_DEGREES)
            .put("maximumBackCameraAxisDeviationDegrees", ValidationMath.MAX_BACK_CAMERA_AXIS_DEVIATION_DEGREES)
            .put("lensPoseCheck", "reported LENS_POSE_ROTATION is used only if camera +Z points out of the back of the phone; otherwise the nominal pose from SENSOR_ORIENTATION is used")
            .put("inconsistentObservationRule", "perpendicular residual > max(5 m, 2 × Android-reported GPS accuracy)")
            .put("percentile95Method", "nearest-rank")
            .put("gpsAccuracyMeaning", "provider-reported uncertainty, not measured absolute error")
            .put("repeatabilityMeaning", "sample dispersion is descriptive and is not accuracy")
            .put("offsetEstimate", "per photo: GPS at shutter + reticle bearing × phoneHeight / tan(-reticleElevation); weighted mean by 1/accuracy²; level ground assumed")
            .put("offsetMinimumDepressionDegrees", ValidationMath.MIN_DEPRESSION_DEGREES)
            .put("offsetMaximumDistanceMeters", ValidationMath.MAX_OFFSET_DISTANCE_METERS)
            .put("featureGeometry", "mean of the per-session GPS means (readings taken at the trunk), else reference, else session start point; photos are a record; triangulation and offset estimates are experimental and per session only")
            .put("gpsPosition", "per session: arithmetic mean of the GPS readings taken before the photos; per asset: mean of the session means")
        // Closes the features array and appends both summaries, pretty-printed with two-space
        // indentation.
        out.write("\n],\n\"validationSummary\": ${validation.toString(2)},\n\"calculationParameters\": ${parameters.toString(2)}\n}\n")
        out.flush()
    }

    /**
     * Builds one ray per photo. A photo missing a shutter position, aim bearing or GPS accuracy is
     * dropped entirely, so later ray indices count only the kept photos.
     */
    private fun photoRays(metadata: Collection<JSONObject>): List<ValidationMath.Ray> = metadata.mapNotNull { photo ->
        val latitude = photo.optDouble("gpsAtShutterLatitude", Double.NaN)
        val longitude = photo.optDouble("gpsAtShutterLongitude", Double.NaN)
        val bearing = photo.optDouble("cameraAimBearingTrueDegrees", Double.NaN)
        val accuracy = photo.optDouble("gpsAccuracyAtShutterMeters", Double.NaN)
        // A missing heading age becomes infinite, so it can never pass a freshness limit that uses
        // an upper bound.
        val headingAge = photo.optDouble("headingSensorAgeAtShutterSeconds", Double.POSITIVE_INFINITY)
        // Heading accuracy defaults to SENSOR_STATUS_UNRELIABLE, and a missing back-camera bearing
        // or elevation becomes null. A missing or non-finite phone height takes the constructor's
        // default at the moment the ray is built.
        val calibrated = photo.optBoolean("cameraRayCalibratedFromIntrinsics", false)
        val back = photo.optDouble("cameraBearingTrueDegrees", Double.NaN).takeIf { it.isFinite() }
        if (!latitude.isFinite() || !longitude.isFinite() || !bearing.isFinite() || !accuracy.isFinite()) null
        else ValidationMath.Ray(
            latitude, longitude, bearing, accuracy,
            photo.optInt("headingSensorAccuracy", SensorManager.SENSOR_STATUS_UNRELIABLE),
            headingAge, calibrated, back,
            photo.optDouble("cameraAimElevationDegrees", Double.NaN).takeIf { it.isFinite() },
            photo.optDouble("phoneHeightAboveGroundMeters", Double.NaN).takeIf { it.isFinite() } ?: defaultPhoneHeight(),
        )
    }

    /**
     * Wraps ValidationMath.offsetEstimate as JSON. Returns null when that call finds nothing to
     * estimate, which evaluate then treats as no offset and no offset error.
     */
    private fun offsetEstimateJson(metadata: Collection<JSONObject>): JSONObject? {
        val rays = photoRays(metadata)
        val e = ValidationMath.offsetEstimate(rays) ?: return null
        return JSONObject()
            .put("method", "per_photo_gps_plus_reticle_bearing_and_depression_distance_weighted_mean")
            .put("distanceModel", "phoneHeight / tan(-reticleElevation), level ground assumed")
            .put("latitude", e.latitude).put("longitude", e.longitude)
            .put("observationCount", e.observationCount).put("excludedObservationCount", e.excludedObservationCount)
            .put("aimAxisMismatchRaysExcluded", e.aimAxisMismatchRayCount)
            .put("photosWithAssumedPhoneHeight", metadata.count { !it.has("phoneHeightAboveGroundMeters") })
            .put("groundDistancesMeters", JSONArray(e.distancesMeters))
            .put("residualsToMeanMeters", JSONArray(e.residualsMeters))
            .put("spreadRmsMeters", e.spreadRmsMeters)
            .put("meanGpsAccuracyReportedMeters", e.meanGpsAccuracyMeters)
            .put("inconsistentObservationIndicesZeroBased", JSONArray(e.inconsistentObservationIndices))
            .put("valid", e.valid).put("qualityFlags", JSONArray(e.qualityFlags))
            .put("caveat", "Absolute error is bounded by the phone GPS error; spread between photos is repeatability, not accuracy.")
    }

    /**
     * Wraps ValidationMath.intersectBearings as JSON. When the estimate has no coordinate,
     * latitude and longitude are written as explicit nulls, which is what evaluate tests with
     * isNull("latitude").
     */
    private fun triangulatePhotoBearings(metadata: Collection<JSONObject>): JSONObject? {
        val rays = photoRays(metadata)
        val e = ValidationMath.intersectBearings(rays) ?: return null
        return JSONObject()
            .put("method", "weighted_least_squares_enu_from_intrinsic_calibrated_camera_rays")
            .put("source", "previewview_metering_point_camera2_intrinsics_lens_pose_and_rotation_vector")
            .put("localProjection", "east_north_tangent_plane_at_mean_photo_gps")
            .put("referenceErrorDistanceMethod", "WGS84_Vincenty_inverse")
            .put("rayCount", e.rayCount)
            .put("aimAxisMismatchRaysExcluded", e.aimAxisMismatchRayCount)
            .put("intersectionPointAvailable", e.coordinateAvailable)
            .apply {
                // Explicit JSON nulls keep the keys present in the output, so readers see a
                // missing point rather than a missing field.
                if (e.coordinateAvailable) put("latitude", e.latitude).put("longitude", e.longitude)
                else put("latitude", JSONObject.NULL).put("longitude", JSONObject.NULL)
            }
            .put("valid", e.valid)
            .put("qualityFlags", JSONArray(e.qualityFlags))
            .put("crossTrackRmsMeters", e.crossTrackRmsMeters ?: JSONObject.NULL)
            .put("meanGpsAccuracyReportedMeters", e.meanGpsAccuracyMeters)
            .put("conditionRatio", e.conditionRatio)
            .put("minimumIntersectionAngleDegrees", e.minimumIntersectionAngleDegrees)
            .put("effectiveIntersectionAngleDegrees", e.effectiveIntersectionAngleDegrees)
            .put("allRaysPointForward", e.allRaysPointForward)
            .put("inconsistentRayIndicesZeroBased", JSONArray(e.inconsistentRayIndices))
            .put("cameraRangesMeters", JSONArray(e.rangesMeters))
            .put("perpendicularResidualsMeters", JSONArray(e.residualsMeters))
            .put("caveat", "GPS-reported accuracy and repeatability are not true absolute error; requires an independent reference.")
    }

    /**
     * Unweighted mean of the session means: a session with 2 readings counts as much as one with
     * 50. Means at latitudes -33.0 and -33.4 give -33.2.
     */
    fun gpsAssetPosition(sessions: List<SessionEvaluation>): GeoPoint? {
        val positions = sessions.mapNotNull { it.gpsPosition }
        return if (positions.isEmpty()) null else GeoPoint(
            positions.map { it.latitude }.average(), positions.map { it.longitude }.average())
    }

    /**
     * Builds the store's asset summary from the same evaluation used for export. rows must not be
     * empty, since last() throws on an empty list.
     */
    fun summarize(assetId: String, rows: List<JSONObject>): RecordStore.AssetSummary {
        val sessions = evaluate(rows)
        val lastRow = rows.last()
        // The row point is taken from the last row in list order and serves as the summary
        // position when no session has a GPS mean.
        val rowPoint = lastRow.takeIf { it.has("latitude") && it.has("longitude") }
            ?.let { GeoPoint(it.optDouble("latitude"), it.optDouble("longitude")) }
        // Only photoPath entries are counted here, not the photos arrays, and duplicates count
        // once. The preview photo is the last listed path that still exists as a file.
        val photos = rows.mapNotNull { it.optString("photoPath").takeIf(String::isNotBlank) }.distinct()
        // The session count is the number of distinct sessionId values, each falling back to the
        // row's id.
        return RecordStore.AssetSummary(
            assetId, lastRow.optString("assetName").ifBlank { "Activo ${assetId.take(8)}" },
            gpsAssetPosition(sessions) ?: rowPoint,
            rowPoint, assetQuality(sessions),
            assetGpsAccuracy(sessions),
            rows.map { it.optString("sessionId", it.optString("id")) }.distinct().size,
            photos.size, photos.lastOrNull { File(it).isFile }, null,
            null, rows.minOfOrNull { it.optLong("timestamp") }, rows.maxOfOrNull { it.optLong("timestamp") },
        )
    }

    /** Mean reported GPS accuracy across the sessions that have one. */
    fun assetGpsAccuracy(sessions: List<SessionEvaluation>): Double? {
        // Unweighted mean over the sessions that report an accuracy; null when none do, which
        // assetQuality passes on to gpsQuality.
        val values = sessions.mapNotNull { it.gpsMeanAccuracyMeters }
        return values.takeIf { it.isNotEmpty() }?.average()
    }

    /** Quality grade derived from the asset's mean reported GPS accuracy. */
    internal fun assetQuality(sessions: List<SessionEvaluation>): Quality =
        gpsQuality(assetGpsAccuracy(sessions)?.toFloat())
}
