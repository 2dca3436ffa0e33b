/*
 * Keeps the local SQLite index: one `records` row per annotation, holding its full JSON, one
 * summary row per asset, JSON side tables for attributes and refs, a key/value `meta` table, and
 * the sync tables for visits and analyses. `onCreate` builds the current schema at once.
 * `onUpgrade` instead runs each additive step whose threshold is above `oldVersion`, in order.
 * Both paths share `createSyncTables` and `PENDING_INDEX`, which use IF NOT EXISTS so that running
 * them on either path is harmless.
 */
package cl.gardedor

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Índice local con WAL activo.
 *
 * Tabla `assets` con un resumen por activo, tabla `records` para las anotaciones
 * con su JSON completo como payload, y las tablas de sincronización con la central.
 */
class CatastroDb(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {
    /**
     * Set in the constructor so that it applies when the helper first opens the database.
     */
    init {
        // Permite lecturas concurrentes con las escrituras.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE records (
                row_id INTEGER PRIMARY KEY AUTOINCREMENT,
                asset_id TEXT NOT NULL,
                session_id TEXT NOT NULL,
                timestamp INTEGER NOT NULL,
                photo_path TEXT NOT NULL DEFAULT '',
                json TEXT NOT NULL,
                pending INTEGER NOT NULL DEFAULT 0
            )""",
        )
        // Pairing asset_id with the autoincrement row_id lets per-asset reads come back in
        // insertion order straight from the index.
        db.execSQL("CREATE INDEX records_asset ON records(asset_id, row_id)")
        db.execSQL("CREATE INDEX records_photo ON records(photo_path)")
        // The same statement runs in the version-4 upgrade step, so new and upgraded databases end
        // up with an identical partial index.
        db.execSQL(PENDING_INDEX)

        db.execSQL(
            """CREATE TABLE assets (
                asset_id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                lat REAL,
                lon REAL,
                start_lat REAL,
                start_lon REAL,
                cell INTEGER,
                cell_label TEXT,
                gps_accuracy REAL,
                quality TEXT NOT NULL,
                sessions INTEGER NOT NULL,
                photos INTEGER NOT NULL,
                cover_photo TEXT,
                species TEXT,
                updated INTEGER NOT NULL,
                first_ts INTEGER,
                last_ts INTEGER,
                report_ts INTEGER
            )""",
        )
        db.execSQL("CREATE INDEX assets_cell ON assets(cell)")
        db.execSQL("CREATE INDEX assets_lat ON assets(lat)")
        db.execSQL("CREATE INDEX assets_name ON assets(name)")

        // Attributes and refs hold one JSON document per asset, so writing again for an asset
        // means replacing its row, keyed by asset_id.
        db.execSQL("CREATE TABLE attributes (asset_id TEXT PRIMARY KEY, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE refs (asset_id TEXT PRIMARY KEY, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)")
        createSyncTables(db)
    }

    /** Cola de envíos a la central y análisis recibidos. Idempotente: se ejecuta
     * desde onCreate (bases nuevas) y desde onUpgrade (las existentes), y no toca
     * los datos que ya estén. */
    private fun createSyncTables(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS visits (
                visit_id TEXT PRIMARY KEY,
                asset_id TEXT NOT NULL,
                json TEXT NOT NULL,
                created INTEGER NOT NULL,
                state TEXT NOT NULL DEFAULT 'pendiente',
                tries INTEGER NOT NULL DEFAULT 0,
                last_error TEXT,
                updated INTEGER
            )""",
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS visits_state ON visits(state, created)")
        db.execSQL("CREATE INDEX IF NOT EXISTS visits_asset ON visits(asset_id)")

        // Análisis recibidos por visita, guardados como JSON.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS analyses (
                visit_id TEXT PRIMARY KEY,
                asset_id TEXT NOT NULL,
                json TEXT NOT NULL,
                received INTEGER NOT NULL
            )""",
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS analyses_asset ON analyses(asset_id, received)")
    }

    /**
     * The guards add up: a database at version 3 runs the <4, <6 and <7 steps in that order, and
     * one at version 1 runs every step.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Migraciones aditivas por versión.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE assets ADD COLUMN first_ts INTEGER")
            db.execSQL("ALTER TABLE assets ADD COLUMN last_ts INTEGER")
            db.execSQL("ALTER TABLE assets ADD COLUMN report_ts INTEGER")
            // Backfills the new columns from the existing records; an asset with no records gets
            // NULL, because MIN and MAX over no rows give NULL. report_ts stays NULL.
            db.execSQL("UPDATE assets SET first_ts = (SELECT MIN(timestamp) FROM records r WHERE r.asset_id = assets.asset_id), last_ts = (SELECT MAX(timestamp) FROM records r WHERE r.asset_id = assets.asset_id)")
        }
        if (oldVersion < 3) {
            // NOT NULL needs the DEFAULT here, so rows that already exist come out as not pending
            // (0).
            db.execSQL("ALTER TABLE records ADD COLUMN pending INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 4) {
            db.execSQL(PENDING_INDEX)
        }
        if (oldVersion < 6) {
            photoPathsToKeys(db)
        }
        if (oldVersion < 7) {
            createSyncTables(db)
        }
    }

    /** Convierte las rutas absolutas de fotos guardadas en registros y portadas
     * a claves de [PhotoPaths]. */
    private fun photoPathsToKeys(db: SQLiteDatabase) {
        // Matches rows with an absolute photo_path, or whose JSON mentions the photos folder
        // either with plain slashes or with backslash-escaped slashes, as the JSON may store it.
        val markers = "photo_path LIKE '/%' OR json LIKE '%/files/photos/%' OR json LIKE '%\\/files\\/photos\\/%'"
        db.rawQuery("SELECT row_id, json FROM records WHERE $markers", null).use { cur ->
            while (cur.moveToNext()) {
                val o = JSONObject(cur.getString(1))
                // An empty or absent photoPath is left untouched.
                o.optString("photoPath").ifEmpty { null }?.let { o.put("photoPath", PhotoPaths.key(it)) }
                val arr = o.optJSONArray("photos")
                if (arr != null) {
                    // Every entry in the photos array is passed through PhotoPaths.key, not only
                    // the entries that matched the marker.
                    val keys = (0 until arr.length()).map { PhotoPaths.key(arr.optString(it)) }
                    o.put("photos", JSONArray(keys))
                }
                val v = ContentValues().apply {
                    put("json", o.toString())
                    // Keeps the column in step with the rewritten JSON; when the JSON has no
                    // photoPath, optString gives "" and the column is set to the empty string.
                    put("photo_path", o.optString("photoPath"))
                }
                db.update("records", v, "row_id = ?", arrayOf(cur.getLong(0).toString()))
            }
        }
        // Only covers that start with '/' are converted, so values that are already keys are
        // skipped.
        db.rawQuery("SELECT asset_id, cover_photo FROM assets WHERE cover_photo LIKE '/%'", null).use { cur ->
            while (cur.moveToNext()) {
                val v = ContentValues().apply { put("cover_photo", PhotoPaths.key(cur.getString(1))) }
                db.update("assets", v, "asset_id = ?", arrayOf(cur.getString(0)))
            }
        }
    }

    companion object {
        const val NAME = "catastro.db"
        /**
         * Raising this number is what makes onUpgrade run; a new step needs an `oldVersion <`
         * guard set to the new value.
         */
        const val VERSION = 7

        /** Índice parcial de los registros pendientes por activo. */
        private const val PENDING_INDEX = """CREATE INDEX IF NOT EXISTS records_pending ON records(asset_id) WHERE pending = 1"""
    }
}
