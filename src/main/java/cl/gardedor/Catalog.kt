package cl.gardedor

import java.io.File
import org.json.JSONObject

/**
 * El catálogo de tipos de activo y los códigos de estado, cargados desde un JSON.
 *
 * Dos fuentes, la más nueva gana: la incluida y la guardada en archivo.
 */
class Catalog(
    val version: Int,
    /** Código → etiqueta, en el orden del archivo. */
    val states: Map<String, String>,
    val types: List<AssetType>
) {

    class AssetType(
        val id: String,
        val name: String,
        /** Si el tipo lleva especie. */
        val hasSpecies: Boolean,
        val photos: List<PhotoKind>
    )

    /**
     * @param id           el identificador de la foto.
     * @param name         el nombre que ve el usuario.
     * @param description  lo que le pedimos fotografiar.
     * @param optional     si la foto es opcional.
     */
    class PhotoKind(
        val id: String,
        val name: String,
        val description: String,
        val optional: Boolean
    )

    /** El tipo con ese id; si no existe, "otro", y si tampoco, el primero. */
    fun type(id: String): AssetType {
        /**
         * The accented "señal" is mapped to the id "senal". Other ids are matched exactly.
         */
        val key = if (id == "señal") "senal" else id
        return types.firstOrNull { it.id == key }
            ?: types.firstOrNull { it.id == "otro" }
            ?: types.first()
    }

    companion object {
        const val FILE = "catalogo.json"

        fun parse(json: String): Catalog {
            val root = JSONObject(json)
            val estados = root.getJSONObject("estados")
            val states = estados.keys().asSequence().associateWith { estados.getString(it) }
            val ts = root.getJSONArray("tipos")
            val list = (0 until ts.length()).map { i ->
                val t = ts.getJSONObject(i)
                val fotos = t.getJSONArray("fotos")
                // "especie" and "opcional" default to false when absent. Every other key read with
                // get throws if missing.
                AssetType(t.getString("id"), t.getString("nombre"), t.optBoolean("especie"), (0 until fotos.length()).map { j ->
                    val f = fotos.getJSONObject(j)
                    PhotoKind(f.getString("id"), f.getString("nombre"), f.getString("descripcion"), f.optBoolean("opcional"))
                })
            }
            // Un catálogo sin tipos se rechaza.
            require(list.isNotEmpty()) { "Catálogo sin tipos" }
            // "version" is required. Without it parsing fails.
            return Catalog(root.getInt("version"), states, list)
        }

        /** La guardada si es válida y de versión mayor; si no, la incluida. */
        fun load(bundled: String, saved: File): Catalog {
            // The bundled copy is not guarded, so a broken asset makes load throw.
            val fromAsset = parse(bundled)
            // A missing, unreadable or invalid saved file counts as absent.
            val fromFile = runCatching { parse(saved.readText()) }.getOrNull()
            // Equal versions keep the bundled copy.
            return if (fromFile != null && fromFile.version > fromAsset.version) fromFile else fromAsset
        }
    }
}
