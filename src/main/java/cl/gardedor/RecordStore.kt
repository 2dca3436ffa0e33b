/*
 * Keeps fieldwork records in SQLite and derives one summary row per asset from them. Each event
 * goes into records, where it may be pending or confirmed. After every change, the asset's
 * confirmed events are passed to the injected summarize function, and the result is written to
 * assets, which the map queries (nearby, nearest, box, clusters) read. Photo paths are stored as
 * keys and expanded back to usable paths on read. Attribute sheets, references, the visit outbox,
 * central analyses and meta values have their own tables, while the draft and the log are files.
 * summarize must be assigned before anything recomputes summaries, and load runs the legacy import
 * and fills references.
 */
package cl.gardedor

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.JsonReader
import android.util.JsonToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.cos
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.GeoPoint

/**
 * Persists fieldwork in a local SQLite database; the session draft and the event log are kept as files.
 */
class RecordStore(private val context: Context) {

    /** Asset summary builder. */
    lateinit var summarize: (String, List<JSONObject>) -> AssetSummary

    /**
     * The helper is created with the store. Android's SQLiteOpenHelper caches the open database,
     * so every db access gets that same instance.
     */
    private val helper = CatastroDb(context)
    private val db: SQLiteDatabase get() = helper.writableDatabase

    /** References by asset id, loaded from the database and saved back with [saveReferences]. */
    val references = JSONObject()

    /**
     * The column order is relied on by summary(), which reads by index: lat and lon at 2 and 3,
     * start_lat and start_lon at 4 and 5, and report_ts at 15. The cell column is written but
     * never selected.
     */
    private val summaryColumns = "asset_id, name, lat, lon, start_lat, start_lon, quality, gps_accuracy, sessions, photos, cover_photo, species, cell_label, first_ts, last_ts, report_ts"

    /**
     * Uses the row's assetId, falling back to its id field when assetId is absent.
     */
    private fun rowAssetId(row: JSONObject): String = row.optString("assetId", row.optString("id"))

    /** Photo path as it is stored in the database. */
    private fun key(path: String): String = PhotoPaths.key(path)

    /** The usable path for a stored [key]. */
    private fun full(key: String): String = PhotoPaths.full(context.filesDir, key)

    /**
     * Works on a copy made by a toString/parse round trip, so the caller's object keeps its paths.
     * Only a non-empty photoPath and each element of photos are converted. key and full are used
     * as the two directions: key on write, full on read.
     */
    private fun withPhotos(row: JSONObject, convert: (String) -> String): JSONObject = JSONObject(row.toString()).apply {
        optString("photoPath").takeIf { it.isNotEmpty() }?.let { put("photoPath", convert(it)) }
        optJSONArray("photos")?.let { a ->
            put("photos", JSONArray((0 until a.length()).map { j -> convert(a.optString(j)) }))
        }
    }

    /**
     * Every JSON row read from records goes through this, so callers always see usable photo
     * paths, never stored keys.
     */
    private fun row(json: String): JSONObject = withPhotos(JSONObject(json), ::full)

    /**
     * Runs no transaction of its own; addRecord and the JSON migration wrap it. insertOrThrow
     * raises on a failed insert, which skips the caller's setTransactionSuccessful and rolls back
     * the whole batch. session_id falls back to id, like asset_id does.
     */
    private fun insertRecord(obj: JSONObject, pending: Boolean = false) {
        val stored = withPhotos(obj, ::key)
        db.insertOrThrow("records", null, ContentValues().apply {
            put("pending", if (pending) 1 else 0)
            put("asset_id", rowAssetId(stored))
            put("session_id", stored.optString("sessionId", stored.optString("id")))
            put("timestamp", stored.optLong("timestamp"))
            put("photo_path", stored.optString("photoPath"))
            put("json", stored.toString())
        })
    }

    /**
     * The insert and the summary recomputation share one transaction. Pending rows are left out of
     * the summary, so an asset whose only events are pending gets no assets row yet.
     */
    fun addRecord(obj: JSONObject, pending: Boolean = false) {
        db.beginTransaction()
        try {
            insertRecord(obj, pending)
            updateSummary(rowAssetId(obj))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun recordCount(): Long = db.compileStatement("SELECT COUNT(*) FROM records").use { it.simpleQueryForLong() }

    fun assetCount(): Long = db.compileStatement("SELECT COUNT(*) FROM assets").use { it.simpleQueryForLong() }

    /**
     * row_id grows with each insert, so descending order yields the last record written.
     */
    fun latestRecord(): JSONObject? =
        db.rawQuery("SELECT json FROM records ORDER BY row_id DESC LIMIT 1", null).use { c -> if (c.moveToFirst()) row(c.getString(0)) else null }

    /** Events of an asset; only the confirmed ones when [confirmedOnly]. */
    fun assetRows(assetId: String, confirmedOnly: Boolean = false): List<JSONObject> =
        db.rawQuery(
            "SELECT json FROM records WHERE asset_id = ?" + (if (confirmedOnly) " AND pending = 0" else "") + " ORDER BY row_id",
            arrayOf(assetId)
        ).use { c -> generateSequence { if (c.moveToNext()) row(c.getString(0)) else null }.toList() }

    /** Streams over all assets with their confirmed events, without materializing all records in memory. */
    fun forEachAssetRows(block: (String, List<JSONObject>) -> Unit) {
        // The query orders by asset_id, so each asset's rows arrive contiguously. The block fires
        // when the id changes, which keeps only one asset's rows in memory. Example: ids a, a, b
        // call block(a, 2 rows) when b is first seen, then block(b, 1 row) after the loop; an
        // empty table never calls block.
        var current: String? = null
        val rows = mutableListOf<JSONObject>()
        db.rawQuery("SELECT asset_id, json FROM records WHERE pending = 0 ORDER BY asset_id, row_id", null).use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0)
                if (id != current) {
                    // A copy is handed over because rows is cleared and refilled for the next
                    // asset.
                    if (current != null) block(current!!, rows.toList())
                    current = id
                    rows.clear()
                }
                rows.add(row(c.getString(1)))
            }
        }
        current?.let { block(it, rows.toList()) }
    }

    /** Asset name: from its summary, else the name entered on its first event. */
    fun assetName(assetId: String): String =
        assetSummary(assetId)?.name ?: db.rawQuery(
            "SELECT json FROM records WHERE asset_id = ? ORDER BY row_id LIMIT 1",
            arrayOf(assetId)
        ).use { c ->
            if (c.moveToFirst()) JSONObject(c.getString(0)).optString("assetName").takeIf { it.isNotBlank() } else null
        } ?: "Activo ${assetId.take(8)}"

    /**
     * Returns 0 for an asset with no assets row, which covers both unknown assets and assets whose
     * only events are still pending.
     */
    fun sessionCount(assetId: String): Int = assetSummary(assetId)?.sessionCount ?: 0

    fun assetStartPoint(assetId: String): GeoPoint? = assetSummary(assetId)?.startPoint

    /** All photos of an asset, as usable paths. */
    fun assetPhotoPaths(assetId: String): List<String> =
        db.rawQuery(
            "SELECT photo_path FROM records WHERE asset_id = ? AND photo_path != '' ORDER BY row_id",
            arrayOf(assetId)
        ).use { c -> generateSequence { if (c.moveToNext()) full(c.getString(0)) else null }.distinct().toList() }

    /** Timestamp range (min, max) of an asset's events, or null without events. */
    fun assetTimes(assetId: String): Pair<Long, Long>? =
        db.rawQuery("SELECT MIN(timestamp), MAX(timestamp) FROM records WHERE asset_id = ?", arrayOf(assetId))
            .use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) to c.getLong(1) else null }

    /**
     * Unlike assetPhotoPaths, this leaves out pending events. Duplicates are removed after
     * expansion to usable paths.
     */
    fun photoPaths(): List<String> =
        db.rawQuery("SELECT photo_path FROM records WHERE photo_path != '' AND pending = 0 ORDER BY row_id", null)
            .use { c -> generateSequence { if (c.moveToNext()) full(c.getString(0)) else null }.distinct().toList() }

    /**
     * Matches on the stored key, so either a usable path or a key may be passed in. Only the
     * photo_path column is searched, not the photos arrays inside the JSON.
     */
    fun assetIdForPhoto(path: String): String? = db.rawQuery(
        "SELECT asset_id FROM records WHERE photo_path = ? LIMIT 1", arrayOf(key(path))
    ).use { c -> if (c.moveToFirst()) c.getString(0) else null }

    /** Removes an asset and everything linked to it. Returns its photo paths that no record references any more. */
    fun deleteAsset(assetId: String): List<String> {
        // Collected before the delete because the rows are gone afterwards; pending events' photos
        // are included.
        val photos = assetPhotoPaths(assetId)
        db.beginTransaction()
        try {
            // The same asset_id condition is applied to every listed table inside one transaction,
            // so the removal is all or nothing.
            listOf("records", "assets", "attributes", "refs", "visits", "analyses")
                .forEach { db.delete(it, "asset_id = ?", arrayOf(assetId)) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The in-memory map is updated only after the commit. The refs table row was already
        // deleted above.
        references.remove(assetId)
        // Runs after the delete, so a photo still referenced by another asset's record is kept out
        // of the returned list.
        return photos.filter(::unused)
    }

    /**
     * Checks only the photo_path column, comparing stored keys.
     */
    private fun unused(path: String): Boolean =
        !db.rawQuery("SELECT 1 FROM records WHERE photo_path = ? LIMIT 1", arrayOf(key(path))).use(Cursor::moveToFirst)

    /** Removes one photo from its asset's events; returns the asset id to refresh, or null without a match. */
    fun deletePhoto(path: String): String? {
        // Returns before any write when no record has this photo as its main path, even if the
        // photo appears in some photos array.
        val assetId = assetIdForPhoto(path) ?: return null
        db.beginTransaction()
        try {
            val stored = key(path)
            // Records whose main photo is this one are removed outright; the loop below only edits
            // photos arrays of the remaining rows of the same asset.
            db.delete("records", "photo_path = ?", arrayOf(stored))
            db.rawQuery("SELECT row_id, json FROM records WHERE asset_id = ?", arrayOf(assetId)).use { c ->
                while (c.moveToNext()) {
                    val photos = JSONObject(c.getString(1)).optJSONArray("photos") ?: continue
                    // Entries are compared by key, so array items stored as either form match the
                    // deleted photo.
                    val kept = JSONArray((0 until photos.length()).map { photos.optString(it) }.filter { key(it) != stored })
                    // Rows whose array did not contain the photo are skipped, so only changed rows
                    // are rewritten.
                    if (kept.length() == photos.length()) continue
                    db.update("records", ContentValues().apply { put("json", JSONObject(c.getString(1)).put("photos", kept).toString()) }, "row_id = ?", arrayOf(c.getLong(0).toString()))
                }
            }
            // Runs inside the transaction, so the summary's photo count and cover never disagree
            // with the committed rows.
            updateSummary(assetId)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return assetId
    }

    /** Renames an asset: every one of its records carries the new name, which the summary reads. */
    fun renameAsset(assetId: String, name: String) {
        db.beginTransaction()
        try {
            // Edits the raw stored JSON without going through row(), so stored photo keys stay as
            // keys. Pending rows get the new name too.
            db.rawQuery("SELECT row_id, json FROM records WHERE asset_id = ?", arrayOf(assetId)).use { c ->
                while (c.moveToNext()) {
                    db.update("records", ContentValues().apply { put("json", JSONObject(c.getString(1)).put("assetName", name).toString()) }, "row_id = ?", arrayOf(c.getLong(0).toString()))
                }
            }
            updateSummary(assetId)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** First free "<prefix> N" name, starting after the asset count. */
    fun nextDefaultAssetName(prefix: String = "Activo"): String {
        // Counting starts after the current number of assets and skips names already in the assets
        // table. Example: with 3 assets and "Activo 4" taken, the result is "Activo 5".
        var n = assetCount() + 1
        while (db.rawQuery("SELECT 1 FROM assets WHERE name = ? LIMIT 1", arrayOf("$prefix $n")).use(Cursor::moveToFirst)) n++
        return "$prefix $n"
    }

    /**
     * On a constraint conflict, the existing row is replaced instead of the insert failing.
     */
    private fun putJson(table: String, assetId: String, json: JSONObject) {
        db.insertWithOnConflict(table, null, ContentValues().apply {
            put("asset_id", assetId)
            put("json", json.toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Assigned attribute sheet of an asset, or null. */
    fun attributesOf(assetId: String): JSONObject? =
        db.rawQuery("SELECT json FROM attributes WHERE asset_id = ?", arrayOf(assetId))
            .use { c -> if (c.moveToFirst()) JSONObject(c.getString(0)) else null }

    /** Assigns the attribute sheet of a whole asset. */
    fun putAttributes(assetId: String, sheet: JSONObject) {
        // Only the species and report_ts columns of an existing assets row are patched; summarize
        // does not run. An asset with no assets row is left without one.
        putJson("attributes", assetId, sheet)
        db.update(
            "assets",
            ContentValues().apply {
                // text() turns a missing or blank species into null, so the column is cleared
                // rather than set to an empty string.
                put("species", sheet.text("species"))
                put("report_ts", reportTimestamp(sheet))
            },
            "asset_id = ?",
            arrayOf(assetId)
        )
    }

    /** Writes [references] back to the database, replacing the stored ones. */
    fun saveReferences() {
        // Wipes the whole table and rewrites it from the map in one transaction. Map entries whose
        // value is not a JSON object are dropped.
        db.beginTransaction()
        try {
            db.delete("refs", null, null)
            references.keys().asSequence().forEach { id ->
                references.optJSONObject(id)?.let { putJson("refs", id, it) }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Yields null for a missing key, an explicit JSON null or a blank string, and the string
     * otherwise.
     */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).takeIf(String::isNotBlank)

    /**
     * photos holds the usable main photo paths of the pending events. visitId is the session id of
     * the earliest pending event.
     */
    data class PendingVisit(
        val assetId: String,
        val photos: List<String>,
        val isNew: Boolean,
        val hasLocation: Boolean,
        val visitId: String
    )

    /** Assets with executed visits still pending final confirmation. */
    fun pendingVisits(): List<PendingVisit> =
        db.rawQuery("SELECT DISTINCT asset_id FROM records WHERE pending = 1", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            .mapNotNull { pendingVisit(it) }

    /** Pending visit of a single asset. */
    fun pendingVisit(assetId: String): PendingVisit? {
        // Pending rows only, in insertion order, with photo_path already expanded through full().
        val rows = db.rawQuery(
            "SELECT photo_path, json, session_id FROM records WHERE asset_id = ? AND pending = 1 ORDER BY row_id",
            arrayOf(assetId)
        ).use { c -> generateSequence { if (c.moveToNext()) Triple(full(c.getString(0)), c.getString(1), c.getString(2)) else null }.toList() }
        // A null result means the asset has no pending events.
        if (rows.isEmpty()) return null
        // isNew holds when the asset has no summary row, that is, no confirmed events. hasLocation
        // holds when any pending event has kind "ubicacion".
        return PendingVisit(
            assetId,
            rows.map { (p, _, _) -> p }.filter(String::isNotBlank),
            isNew = assetSummary(assetId) == null,
            hasLocation = rows.any { JSONObject(it.second).optString("kind") == "ubicacion" },
            visitId = rows.first().third
        )
    }

    /** Confirms a visit: its pending events become confirmed. */
    fun confirmVisit(assetId: String) {
        db.beginTransaction()
        try {
            // Flips every pending event of the asset at once. The summary recomputed next is the
            // first to include them.
            db.update("records", ContentValues().apply { put("pending", 0) }, "asset_id = ? AND pending = 1", arrayOf(assetId))
            updateSummary(assetId)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Discards a pending visit; returns the photo paths left unreferenced. */
    fun discardVisit(assetId: String): List<String> {
        // Returns an empty list when nothing is pending.
        val pending = pendingVisit(assetId) ?: return emptyList()
        // For an asset with no confirmed events, discarding means removing the asset entirely,
        // including its attributes, refs, visits and analyses.
        if (pending.isNew) return deleteAsset(assetId)
        db.beginTransaction()
        try {
            // Otherwise only the pending events go, and the summary is rebuilt from the confirmed
            // ones that remain.
            db.delete("records", "asset_id = ? AND pending = 1", arrayOf(assetId))
            updateSummary(assetId)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Only the main photo paths of the discarded events are checked; photos listed only in
        // arrays are not returned.
        return pending.photos.filter(::unused)
    }

    /**
     * Keeps the rule that assets holds a row only for assets with at least one confirmed event.
     * Calling this before summarize is assigned throws UninitializedPropertyAccessException.
     */
    private fun updateSummary(assetId: String) {
        val rows = assetRows(assetId, confirmedOnly = true)
        if (rows.isEmpty()) {
            db.delete("assets", "asset_id = ?", arrayOf(assetId))
            return
        }
        val summary = summarize(assetId, rows)
        writeSummary(summary, attributesOf(assetId)?.text("species"))
    }

    /**
     * Used only by the JSON migration. It clears the table and regenerates it asset by asset with
     * the streaming reader, so all records are never held at once.
     */
    private fun rebuildSummaries() {
        db.delete("assets", null, null)
        forEachAssetRows { id, rows -> writeSummary(summarize(id, rows), attributesOf(id)?.text("species")) }
    }

    /**
     * The species column comes from the species parameter, and report_ts from the attribute sheet.
     * The summary's own species, cellLabel and reportTimestamp fields are not read here.
     */
    private fun writeSummary(s: AssetSummary, species: String?) {
        // A summary without a location gets null lat, lon and cell. Since BETWEEN and IN never
        // match null, the box, nearby and cluster queries leave it out.
        val cell = s.location?.let { UtmGrid.cellOf(it.latitude, it.longitude) }
        db.insertWithOnConflict(
            "assets",
            null,
            ContentValues().apply {
                put("asset_id", s.id)
                put("name", s.name)
                put("lat", s.location?.latitude)
                put("lon", s.location?.longitude)
                put("start_lat", s.startPoint?.latitude)
                put("start_lon", s.startPoint?.longitude)
                put("cell", cell?.key)
                put("cell_label", cell?.label)
                put("gps_accuracy", s.gpsAccuracy)
                put("quality", s.quality.name)
                put("sessions", s.sessionCount)
                put("photos", s.photoCount)
                // The cover photo is stored as a key, like the photo paths in records, and
                // expanded again by summary().
                put("cover_photo", s.coverPhoto?.let(::key))
                put("species", species)
                put("updated", System.currentTimeMillis())
                put("first_ts", s.firstTimestamp)
                put("last_ts", s.lastTimestamp)
                // Reads the attribute sheet again. It yields a timestamp only when the condition
                // is "malo" and updatedAt is above 0. For example, {condition: "malo"} without
                // updatedAt gives optLong 0, so the column stays null.
                put("report_ts", reportTimestamp(attributesOf(s.id)))
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /** Update time of a sheet whose condition is "malo"; null otherwise. */
    private fun reportTimestamp(sheet: JSONObject?): Long? = sheet
        ?.takeIf { it.text("condition") == "malo" }
        ?.optLong("updatedAt")
        ?.takeIf { it > 0L }

    /**
     * Built by summarize on the write path and by summary() on the read path. Only the read path
     * fills species, cellLabel, the two event timestamps and reportTimestamp from stored columns.
     */
    data class AssetSummary(
        val id: String,
        val name: String,
        val location: GeoPoint?,
        val startPoint: GeoPoint?,
        val quality: Quality,
        val gpsAccuracy: Double?,
        val sessionCount: Int,
        val photoCount: Int,
        val coverPhoto: String?,
        val species: String? = null,
        val cellLabel: String? = null,
        val firstTimestamp: Long? = null,
        val lastTimestamp: Long? = null,
        /** Time of the bad-condition report, in epoch milliseconds. */
        val reportTimestamp: Long? = null
    )

    private fun Cursor.doubleOrNull(i: Int): Double? = if (isNull(i)) null else getDouble(i)

    /**
     * Takes the latitude index and reads the longitude from the next column. It yields null unless
     * both values are present.
     */
    private fun Cursor.pointOrNull(lat: Int): GeoPoint? {
        val latitude = doubleOrNull(lat) ?: return null
        return GeoPoint(latitude, doubleOrNull(lat + 1) ?: return null)
    }

    private fun Cursor.longOrNull(i: Int): Long? = if (isNull(i)) null else getLong(i)

    /**
     * Column indexes follow the order of summaryColumns.
     */
    private fun summary(cursor: Cursor): AssetSummary {
        val id = cursor.getString(0)
        val name = cursor.getString(1)
        val location = cursor.pointOrNull(2)
        val start = cursor.pointOrNull(4)
        // A stored name that is not a Quality constant, or a null, makes valueOf throw, and the
        // result falls back to UNKNOWN.
        val quality = runCatching { Quality.valueOf(cursor.getString(6)) }.getOrDefault(Quality.UNKNOWN)
        val accuracy = cursor.doubleOrNull(7)
        val sessions = cursor.getInt(8)
        val photos = cursor.getInt(9)
        val cover = cursor.getString(10)?.let(::full)
        // A blank species reads as null, matching how text() treats sheets.
        val species = cursor.getString(11)?.takeIf(String::isNotBlank)
        val cellLabel = cursor.getString(12)
        val firstTs = cursor.longOrNull(13)
        val lastTs = cursor.longOrNull(14)
        val report = cursor.longOrNull(15)
        return AssetSummary(id, name, location, start, quality, accuracy, sessions, photos, cover, species, cellLabel, firstTs, lastTs, report)
    }

    /**
     * The whole result is materialized inside use, so the cursor is closed before the list is
     * returned.
     */
    private fun summaries(sql: String, args: Array<String>? = null) =
        db.rawQuery(sql, args).use { c -> generateSequence { if (c.moveToNext()) summary(c) else null }.toList() }

    fun assetSummary(assetId: String): AssetSummary? =
        summaries("SELECT $summaryColumns FROM assets WHERE asset_id = ?", arrayOf(assetId)).firstOrNull()

    /** Number with nine decimals for SQL, independent of the device locale. */
    private fun num(value: Double): String = java.lang.String.format(Locale.US, "%.9f", value)

    /**
     * Both ranges are inclusive. Numbers are inlined as SQL text through num, so a decimal comma
     * from the device locale cannot appear. Rows with null lat or lon never satisfy BETWEEN.
     */
    private fun boxWhere(south: Double, west: Double, north: Double, east: Double): String =
        "lat BETWEEN ${num(south)} AND ${num(north)} AND lon BETWEEN ${num(west)} AND ${num(east)}"

    /** Assets with location within [radiusMeters] of the point, closest first, searched in the grid cells around it. */
    fun nearbyAssets(lat: Double, lon: Double, radiusMeters: Double): List<Pair<AssetSummary, Double>> {
        // The SQL narrows the scan to rows whose cell is among the cells UtmGrid returns around
        // the point; exact distances are computed afterwards.
        val cells = UtmGrid.cellsAround(lat, lon, radiusMeters).joinToString(",")
        // Rows that fall inside the cells but beyond the geodesic radius are dropped. Example:
        // with a radius of 50 m, an asset 60 m away in an adjacent cell is filtered out.
        return summaries("SELECT $summaryColumns FROM assets WHERE cell IN ($cells)")
            .mapNotNull { s -> s.location?.let { s to ValidationMath.geodesicDistanceMeters(lat, lon, it.latitude, it.longitude) } }
            .filter { (_, d) -> d <= radiusMeters }
            .sortedBy { (_, d) -> d }
    }

    /** Up to [limit] assets with location, closest first: ordered SQL scan without loading the table. */
    fun nearestAssets(lat: Double, lon: Double, limit: Int, box: DoubleArray? = null): List<AssetSummary> {
        // Scales longitude differences by cos(latitude), so at that latitude a degree of longitude
        // weighs what it spans on the ground. Example: at latitude 60, k is 0.5, so a 0.02°
        // longitude gap ranks like a 0.01° latitude gap. The expression is a squared distance used
        // only for ordering, so no square root is taken.
        val k = num(cos(Math.toRadians(lat)))
        // The box array is read as south, west, north, east, in boxWhere's order. Without a box,
        // only rows with a latitude are ranked.
        val where = box?.let { "WHERE ${boxWhere(it[0], it[1], it[2], it[3])}" } ?: "WHERE lat IS NOT NULL"
        return summaries(
            "SELECT $summaryColumns FROM assets $where ORDER BY (lat - ${num(lat)}) * (lat - ${num(lat)}) + " +
                "((lon - ${num(lon)}) * $k) * ((lon - ${num(lon)}) * $k) LIMIT $limit"
        )
    }

    /** Number of assets with location inside a box. */
    fun countInBox(south: Double, west: Double, north: Double, east: Double): Long =
        db.compileStatement("SELECT COUNT(*) FROM assets WHERE ${boxWhere(south, west, north, east)}")
            .use { it.simpleQueryForLong() }

    /** Up to [limit] assets with location inside a box. */
    fun assetsInBox(south: Double, west: Double, north: Double, east: Double, limit: Int): List<AssetSummary> =
        summaries("SELECT $summaryColumns FROM assets WHERE ${boxWhere(south, west, north, east)} LIMIT $limit")

    /**
     * clustersInBox fills this. location is the average lat and lon of a group, and assetId is set
     * only when the group has exactly one asset, in which case MIN(asset_id) is that asset. Groups
     * come from integer cell indexes offset by 90 and 180 degrees. Example: with latStep 0.01, a
     * latitude of -33.45 falls in lat index 5655.
     */
    data class Cluster(val location: GeoPoint, val count: Int, val assetId: String?)

    /** Groups of assets by grid cell of [latStep]x[lonStep] degrees, aggregated by SQL. */
    fun clustersInBox(south: Double, west: Double, north: Double, east: Double, latStep: Double, lonStep: Double): List<Cluster> =
        db.rawQuery(
            "SELECT COUNT(*), AVG(lat), AVG(lon), MIN(asset_id) FROM assets WHERE ${boxWhere(south, west, north, east)} " +
                "GROUP BY CAST((lat + 90) / ${num(latStep)} AS INTEGER), CAST((lon + 180) / ${num(lonStep)} AS INTEGER)",
            null
        ).use { c -> generateSequence { if (c.moveToNext()) Cluster(GeoPoint(c.getDouble(1), c.getDouble(2)), c.getInt(0), if (c.getInt(0) == 1) c.getString(3) else null) else null }.toList() }

    /** Type of an asset, or null. */
    fun assetType(assetId: String): String? = attributesOf(assetId)?.text("type")

    /** Sets the type of an asset. */
    fun setAssetType(assetId: String, type: String) = putAttributes(assetId, (attributesOf(assetId) ?: JSONObject()).put("type", type))

    /** Last central analysis of an asset, or null. */
    fun centralOf(assetId: String): JSONObject? = attributesOf(assetId)?.optJSONObject("central")

    /** Saves a visit to the outbox as pending. */
    fun saveVisit(visitId: String, assetId: String, operator: JSONObject) {
        // Both created and updated take the current time. Under CONFLICT_REPLACE, a conflicting
        // earlier row for the same visit is replaced, and the state returns to pending.
        db.insertWithOnConflict("visits", null, ContentValues().apply {
            put("visit_id", visitId)
            put("asset_id", assetId)
            put("json", operator.toString())
            put("created", System.currentTimeMillis())
            put("state", STATE_PENDING)
            put("updated", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    data class OutboxVisit(val visitId: String, val assetId: String, val json: JSONObject, val tries: Int, val state: String)

    /**
     * Everything not marked sent counts, including visits that failed, oldest created first.
     */
    fun outbox(): List<OutboxVisit> = visitsWhere("state != ?", arrayOf(STATE_SENT))

    fun visitOf(visitId: String): OutboxVisit? =
        visitsWhere("visit_id = ?", arrayOf(visitId)).firstOrNull()

    fun visitsOf(assetId: String): List<OutboxVisit> =
        visitsWhere("asset_id = ?", arrayOf(assetId))

    /**
     * where is spliced into the SQL as text, while its values are bound through args.
     */
    private fun visitsWhere(where: String, args: Array<String>): List<OutboxVisit> =
        db.rawQuery("SELECT visit_id, asset_id, json, tries, state FROM visits WHERE $where ORDER BY created", args)
            .use { c -> generateSequence { if (c.moveToNext()) OutboxVisit(c.getString(0), c.getString(1), JSONObject(c.getString(2)), c.getInt(3), c.getString(4)) else null }.toList() }

    /** Updates the state of a visit; an error counts as one more try. */
    fun markVisit(visitId: String, state: String, error: String? = null) {
        // tries grows only when an error is given. A call without an error writes null into
        // last_error, clearing a previous message.
        db.execSQL(
            "UPDATE visits SET state = ?, last_error = ?, updated = ?, tries = tries + ? WHERE visit_id = ?",
            arrayOf(state, error, System.currentTimeMillis(), if (error != null) 1 else 0, visitId)
        )
    }

    /**
     * The first value counts unsent visits, and the second counts how many of those have been
     * tried at least once.
     */
    fun outboxCounts(): Pair<Int, Int> = db.rawQuery(
        "SELECT COUNT(*), SUM(CASE WHEN tries > 0 THEN 1 ELSE 0 END) FROM visits WHERE state != ?", arrayOf(STATE_SENT)
    ).use { c -> c.moveToFirst(); c.getInt(0) to c.getInt(1) }

    /** Confirmed events of a visit. */
    fun visitRows(visitId: String): List<JSONObject> =
        db.rawQuery("SELECT json FROM records WHERE session_id = ? AND pending = 0 ORDER BY row_id", arrayOf(visitId))
            .use { c -> generateSequence { if (c.moveToNext()) row(c.getString(0)) else null }.toList() }

    /** Central analyses of an asset, in order of arrival. */
    fun analysesOf(assetId: String): List<JSONObject> =
        db.rawQuery("SELECT json FROM analyses WHERE asset_id = ? ORDER BY received", arrayOf(assetId))
            .use { c -> generateSequence { if (c.moveToNext()) JSONObject(c.getString(0)) else null }.toList() }

    /**
     * Looks up the single analysis stored for a visit id, since applyChange stores at most one per
     * visit.
     */
    fun analysisOf(visitId: String): JSONObject? =
        db.rawQuery("SELECT json FROM analyses WHERE visit_id = ?", arrayOf(visitId))
            .use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }

    /**
     * Stored as text in meta. It reads as 0 when the key is absent or the value does not parse as
     * a Long.
     */
    var syncCursor: Long
        get() = meta("syncCursor")?.toLongOrNull() ?: 0L
        set(value) = setMeta("syncCursor", value.toString())

    /** Applies a central change: live analysis plus attribute sheet. */
    fun applyChange(change: JSONObject): String? {
        // Only changes of type "analisis" that carry a datos object and a non-blank activoId go
        // further; any other change returns null without writing.
        if (change.optString("tipo") != "analisis") return null
        val analysis = change.optJSONObject("datos") ?: return null
        val id = change.optString("activoId").takeIf(String::isNotBlank) ?: return null
        // Only changes for assets known on this device are applied.
        if (assetSummary(id) == null && attributesOf(id) == null) return null
        // Without a visit id, no analyses row is stored, but the attribute sheet is still updated
        // below.
        val visitId = change.optString("visitaId")
        db.beginTransaction()
        try {
            if (visitId.isNotBlank()) {
                db.insertWithOnConflict("analyses", null, ContentValues().apply {
                    put("visit_id", visitId)
                    put("asset_id", id)
                    put("json", analysis.toString())
                    put("received", System.currentTimeMillis())
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // The central asset object replaces the sheet's central entry, and updatedAt is set to
            // now. Example: {especie: "X", estado: "malo"} sets species to "X" and condition to
            // "malo", so putAttributes then writes report_ts as the current time.
            analysis.optJSONObject("activo")?.let { act ->
                val sheet = (attributesOf(id) ?: JSONObject())
                    .put("central", act)
                    .put("updatedAt", System.currentTimeMillis())
                // Species is taken from especieComun, then especie, then the sheet's previous
                // species, and otherwise set to an empty string.
                sheet.put("species", act.text("especieComun") ?: act.text("especie") ?: sheet.text("species") ?: "")
                act.text("estado")?.let { sheet.put("condition", it) }
                // putAttributes opens no transaction, so its writes commit or roll back with this
                // change.
                putAttributes(id, sheet)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The asset id is returned only after the commit, so the caller can refresh that asset.
        return id
    }

    /** Draft of active sessions to resume after closing the app. */
    fun saveDraft(activeId: String?, activeAssetId: String?, activeAssetName: String, samples: JSONArray, photos: JSONArray) {
        // With org.json, putting a null value removes the key. A null activeId is therefore absent
        // from the file, and load reads it back as null.
        val draft = JSONObject()
            .put("activeId", activeId)
            .put("activeAssetId", activeAssetId)
            .put("activeAssetName", activeAssetName)
            .put("samples", samples)
            .put("photos", photos)
        // MODE_PRIVATE truncates the file, so each call replaces the previous draft entirely.
        context.openFileOutput("draft.json", Context.MODE_PRIVATE).bufferedWriter().use { it.write(draft.toString()) }
    }

    /** Migrates old JSON files, loads the references and returns the saved draft, if any. */
    fun load(progress: (String) -> Unit = {}): Draft? {
        // Runs first so that references imported from the legacy file are present in refs when the
        // map is filled below.
        migrateJsonFiles(progress)
        db.rawQuery("SELECT asset_id, json FROM refs", null).use { c ->
            while (c.moveToNext()) {
                try {
                    // A refs row whose JSON does not parse is skipped; the remaining rows still
                    // load.
                    references.put(c.getString(0), JSONObject(c.getString(1)))
                } catch (e: Exception) {
                }
            }
        }
        // The draft file is read but not deleted, so the same draft comes back on every load until
        // saveDraft replaces it.
        val draftFile = File(context.filesDir, "draft.json")
        if (!draftFile.exists()) return null
        return try {
            val o = JSONObject(draftFile.readText())
            Draft(
                o.optString("activeId").takeIf { it.isNotBlank() },
                o.optString("activeAssetId").takeIf { it.isNotBlank() },
                o.optString("activeAssetName").takeIf { it.isNotBlank() },
                o.optJSONArray("samples") ?: JSONArray(),
                o.optJSONArray("photos") ?: JSONArray()
            )
        } catch (e: Exception) {
            // Any read or parse failure is treated as having no draft.
            null
        }
    }

    /** SQLite file snapshot: VACUUM INTO copies data and schema consistently. */
    fun snapshotTo(file: File) {
        // The target is deleted first because SQLite's VACUUM INTO fails when the output file
        // already exists and is not empty.
        file.delete()
        db.execSQL("VACUUM INTO ?", arrayOf(file.absolutePath))
    }

    data class Draft(
        val activeId: String?,
        val activeAssetId: String?,
        val activeAssetName: String?,
        val samples: JSONArray,
        val photos: JSONArray
    )

    /**
     * Returns null when the key has never been set.
     */
    private fun meta(key: String): String? = db.rawQuery("SELECT value FROM meta WHERE key = ?", arrayOf(key))
        .use { if (it.moveToFirst()) it.getString(0) else null }

    private fun setMeta(key: String, value: String) {
        db.insertWithOnConflict("meta", null, ContentValues().apply {
            put("key", key)
            put("value", value)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Current round, or null if none is active. */
    fun activeRound(): Round? {
        // Returns null when the round is unset or its JSON fails to parse. A parsed object missing
        // id, name or start makes getString or getLong throw.
        val json = meta("round") ?: return null
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        return Round(o.getString("id"), o.getString("name"), o.getLong("start"))
    }

    /** Starts a new round, replacing the active one and adding it to the history. */
    fun startRound(name: String): Round {
        // The new round gets a random UUID and the current time as its start. It is appended to
        // the history and stored as the active round.
        val round = Round(UUID.randomUUID().toString(), name, System.currentTimeMillis())
        val history = meta("rounds")?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
        history.put(JSONObject().put("id", round.id).put("name", round.name).put("start", round.start))
        setMeta("rounds", history.toString())
        setMeta("round", JSONObject().put("id", round.id).put("name", round.name).put("start", round.start).toString())
        return round
    }

    data class Round(val id: String, val name: String, val start: Long)

    /** History of rounds, in the order they were started. */
    fun rounds(): List<Round> {
        /**
         * Unparsable history reads as empty. An entry missing a field makes getString or getLong
         * throw.
         */
        val a = meta("rounds")?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
        return (0 until a.length()).map { a.getJSONObject(it) }.map { Round(it.getString("id"), it.getString("name"), it.getLong("start")) }
    }

    /** Imports the former JSON files into SQLite once, then renames them out of the way. */
    private fun migrateJsonFiles(progress: (String) -> Unit) {
        val recordsFile = File(context.filesDir, "records.json")
        val attributesFile = File(context.filesDir, "attributes.json")
        val referencesFile = File(context.filesDir, "references.json")

        // The import runs only while the jsonImported flag is unset and at least one legacy file
        // exists. Everything happens in one transaction, so a failure leaves the flag unset and
        // the import is retried on the next load.
        if (meta("jsonImported") != "1" && listOf(recordsFile, attributesFile, referencesFile).any(File::exists)) {
            progress("Preparando la base de datos…")
            var imported = 0
            db.beginTransaction()
            try {
                // JsonReader streams the top-level array one element at a time instead of parsing
                // the whole file. Elements that are not objects are skipped without being counted.
                if (recordsFile.exists()) JsonReader(recordsFile.bufferedReader()).use { reader ->
                    reader.beginArray()
                    while (reader.hasNext()) {
                        val record = readJson(reader) as? JSONObject ?: continue
                        insertRecord(record)
                        imported++
                        if (imported % 2000 == 0) progress("Preparando la base de datos… $imported registros")
                    }
                    reader.endArray()
                }
                // A failure in the attributes file is ignored so that records still import. Sheets
                // written before the error stay in the transaction.
                try {
                    readJsonObjectFile(attributesFile) { id, sheet -> putJson("attributes", id, sheet) }
                } catch (e: Exception) {
                }
                try {
                    readJsonObjectFile(referencesFile) { id, ref -> putJson("refs", id, ref) }
                } catch (e: Exception) {
                }
                progress("Calculando la posición de los activos…")
                // Summaries are rebuilt only after records and sheets are in, so writeSummary sees
                // each asset's species and condition.
                rebuildSummaries()
                setMeta("jsonImported", "1")
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Logged after the commit; assetCount then reflects the rebuilt summaries.
            logEvent("base de datos creada desde JSON: $imported registros, ${assetCount()} activos")
        }
        // Renaming happens only once the flag is committed, and again on later loads if a legacy
        // file reappears.
        if (meta("jsonImported") == "1") {
            // File.renameTo does not overwrite: an already taken backup name gets a timestamp.
            listOf(recordsFile, attributesFile, referencesFile).filter(File::exists).forEach { legacy ->
                var backup = File(context.filesDir, "${legacy.name}.migrado")
                // Example: if records.json.migrado is already taken, the file becomes
                // records.json.<current millis>.migrado.
                if (backup.exists()) backup = File(context.filesDir, "${legacy.name}.${System.currentTimeMillis()}.migrado")
                legacy.renameTo(backup)
            }
        }
    }

    /**
     * Expects a top-level object mapping ids to objects. Entries whose value is not an object are
     * skipped, and a missing file is a no-op.
     */
    private fun readJsonObjectFile(file: File, each: (String, JSONObject) -> Unit) {
        if (!file.exists()) return
        JsonReader(file.bufferedReader()).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                val value = readJson(reader) as? JSONObject ?: continue
                each(name, value)
            }
            reader.endObject()
        }
    }

    /**
     * Recursively builds org.json values from the stream.
     */
    private fun readJson(reader: JsonReader): Any = when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> JSONObject().apply {
            reader.beginObject()
            while (reader.hasNext()) put(reader.nextName(), readJson(reader))
            reader.endObject()
        }
        JsonToken.BEGIN_ARRAY -> JSONArray().apply {
            reader.beginArray()
            while (reader.hasNext()) put(readJson(reader))
            reader.endArray()
        }
        JsonToken.STRING -> reader.nextString()
        // Raw numbers without a dot or exponent become Long, and others become Double. Example:
        // "12" gives 12L and "1e3" gives 1000.0, while "99999999999999999999" overflows
        // toLongOrNull and falls back to a Double.
        JsonToken.NUMBER -> reader.nextString().let { raw -> if (raw.any { it == '.' || it == 'e' || it == 'E' }) raw.toDouble() else (raw.toLongOrNull() ?: raw.toDouble()) }
        JsonToken.BOOLEAN -> reader.nextBoolean()
        else -> {
            reader.nextNull()
            JSONObject.NULL
        }
    }

    /** Local diagnostic event log, persisted between executions. */
    val eventLogFile: File get() = File(context.filesDir, "eventos.log")

    fun logEvent(message: String) {
        try {
            val log = eventLogFile
            // Beyond 512 KiB, the current log is renamed to eventos.anterior.log and a new one
            // starts with the next line.
            if (log.length() > 512 * 1024) log.renameTo(File(context.filesDir, "eventos.anterior.log"))
            // The timestamp uses the device's local time zone.
            val line = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()) + "  " + message
            log.appendText("$line\n")
        } catch (e: Exception) {
        }
    }

    /**
     * visits.state holds these values; outbox and outboxCounts treat any state other than
     * STATE_SENT as still to send.
     */
    companion object {
        /** States of the "visits" table. */
        const val STATE_PENDING = "pendiente"
        const val STATE_SENT = "enviada"
    }
}
