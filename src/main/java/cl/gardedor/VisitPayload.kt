package cl.gardedor

import org.json.JSONArray
import org.json.JSONObject

/** El cuerpo JSON de una visita que Sync envía a la central. */
object VisitPayload {
    /**
     * Las fichas van con sus fotos como claves de [PhotoPaths]; `fotos` lista las claves de las
     * fotos principales, las únicas que la central puede pedir.
     */
    fun build(
        visitId: String,
        assetId: String,
        visitJson: JSONObject,
        fichas: List<JSONObject>,
        catalogoVersion: Int,
        appVersion: String,
    ): JSONObject {
        val fotos = linkedSetOf<String>()
        val rows = JSONArray()
        for (ficha in fichas) {
            val row = JSONObject(ficha.toString())
            row.optString("photoPath").takeIf(String::isNotBlank)?.let { row.put("photoPath", PhotoPaths.key(it).also(fotos::add)) }
            row.optJSONArray("photos")?.let { a -> row.put("photos", JSONArray((0 until a.length()).map { PhotoPaths.key(a.optString(it)) })) }
            rows.put(row)
        }
        return JSONObject()
            .put("visitaId", visitId)
            .put("activoId", assetId)
            .put("visita", visitJson)
            .put("fichas", rows)
            .put("fotos", JSONArray(fotos.toList()))
            .put("catalogoVersion", catalogoVersion)
            .put("appVersion", appVersion)
    }
}
