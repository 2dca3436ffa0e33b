package cl.gardedor

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject

/** Reconciliación incremental de una pasada: las visitas en cola suben y se
 * marcan; una visita que falla queda "pendiente" con el motivo, sin abortar
 * las demás salvo que falte la red o la sesión. Luego se aplican los cambios
 * de la central. */
class Sync(
    private val store: RecordStore,
    private val api: CentralApi,
    private val catalogVersion: Int,
    private val appVersion: String,
    private val catalogFile: File,
    /** Lee la foto de disco y la reduce a un JPEG subible. */
    private val reduce: (String) -> ByteArray? = ::reducedJpeg,
) {
    class Report(
        val sent: Int,
        val failed: Int,
        val analyses: List<JSONObject>,
        val error: String?,
    )

    fun run(): Report {
        var sent = 0
        var failed = 0
        var error: String? = null

        for (visit in store.outbox()) {
            try {
                upload(visit)
                store.markVisit(visit.visitId, RecordStore.STATE_SENT)
                sent++
            } catch (e: Exception) {
                failed++
                error = e.message
                store.markVisit(visit.visitId, RecordStore.STATE_PENDING, e.message ?: e::class.java.simpleName)
                // Sin red (o sin sesión) no tiene sentido seguir con las demás:
                // se quedan en cola sin marcar como falladas.
                if (e is CentralApi.Failure && (e.status == 0 || e.status == 401)) {
                    // Returning here also skips pulling changes, so the report carries no
                    // analyses.
                    return Report(sent, failed, emptyList(), error)
                }
            }
        }

        val analyses = mutableListOf<JSONObject>()
        var hasMore = true
        while (hasMore) {
            try {
                // The cursor is reread on every page, so each page continues from the one saved
                // just before it.
                val (changes, cursor, more) = api.changes(store.syncCursor)
                for (change in changes) {
                    // A catalog change newer than the installed one only replaces the catalog
                    // file. It never goes through applyChange or into the analyses.
                    if (change.optString("tipo") == "catalogo") {
                        val version = change.optJSONObject("datos")?.optInt("version", 0) ?: 0
                        if (version > catalogVersion) {
                            catalogFile.writeText(api.catalog())
                            continue
                        }
                    }
                    if (store.applyChange(change) != null) analyses.add(change)
                }
                // The cursor is saved only after the whole page is applied. If the page fails
                // partway, the same page is fetched again on the next run.
                store.syncCursor = cursor
                // An empty page ends the loop even when the server reports more, so the loop
                // cannot spin without making progress.
                hasMore = more && changes.isNotEmpty()
            } catch (e: Exception) {
                // An upload error takes precedence over a later error while pulling changes.
                error = error ?: e.message
                break
            }
        }
        return Report(sent, failed, analyses, error)
    }

    private fun upload(visit: RecordStore.OutboxVisit) {
        val rows = store.visitRows(visit.visitId)
        val body = VisitPayload.build(
            visitId = visit.visitId,
            assetId = visit.assetId,
            visitJson = visit.json,
            fichas = rows,
            catalogoVersion = catalogVersion,
            appVersion = appVersion,
        )
        val missing = api.sendVisit(body)
        // Clave de servidor → ruta de disco; las fotos pedidas se reducen de a una.
        val paths = rows.mapNotNull { it.optString("photoPath").ifBlank { null } }
            .associateBy(PhotoPaths::key)
        for (photoId in missing) {
            val path = paths[photoId]
                ?: error("La foto $photoId no está en la visita")
            val jpeg = reduce(path)
                ?: error("La foto $photoId ya no está en el teléfono")
            api.sendPhoto(photoId, jpeg)
        }
        // This call is made only after every photo the server asked for has been uploaded.
        api.visitReady(visit.visitId)
    }

    companion object {
        const val MAX_PX = 2048

        /** Deja el lado mayor a lo sumo en MAX_PX y lo comprime como JPEG. */
        fun reducedJpeg(path: String): ByteArray? {
            if (!File(path).isFile) return null
            val bitmap = Thumbnails.decode(path, MAX_PX, useCache = false) ?: return null
            // For example, a 4000x3000 photo decodes at sample 1, giving a factor of 0.512, and is
            // scaled to 2048x1536.
            val factor = MAX_PX.toFloat() / maxOf(bitmap.width, bitmap.height)
            val scaled = if (factor < 1f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * factor).toInt(),
                    (bitmap.height * factor).toInt(),
                    true,
                )
            } else {
                bitmap
            }
            return ByteArrayOutputStream().use { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
                out.toByteArray()
            }
        }
    }
}
