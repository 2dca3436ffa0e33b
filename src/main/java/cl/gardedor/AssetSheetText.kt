package cl.gardedor

import org.json.JSONArray
import org.json.JSONObject

/**
 * The texts shown on an asset's sheet, built from the server's data and the AI analyses.
 */
object AssetSheetText {

    private val ORIGINS = mapOf(
        "especialista" to "validado por especialista",
        "ia_aceptada" to "IA, aceptado automáticamente",
        "ia" to "sugerido por IA, por revisar",
        "operario" to "operario",
    )

    private val REVIEW = mapOf(
        "aceptado_auto" to "aceptado automáticamente",
        "revisado" to "revisado por especialista",
        "por_revisar" to "por revisar",
        "sin_ia" to "sin análisis",
    )

    /**
     * The status line of an asset. [outboxState] is the state in the local outbox, which takes
     * precedence over the server's data; [central] is the server's data, or null if there is none.
     */
    fun status(central: JSONObject?, outboxState: String?, outboxError: Boolean): String {
        // A pending outbox entry wins even when server data exists, because that data predates the
        // local change.
        if (outboxState == RecordStore.STATE_PENDING) {
            return if (outboxError) "Sin enviar: se reintentará" else "Por enviar al servidor"
        }
        if (central == null) {
            // Without server data, "enviada" means the upload went through but no analysis has
            // come back yet.
            return if (outboxState == RecordStore.STATE_SENT) "Enviado · esperando el análisis de IA" else "Sin análisis"
        }
        val review = central.text("revision")
        // A known code is put into words, an unknown code is shown raw, and a missing one reads
        // "sin estado".
        val label = review?.let { REVIEW[it] } ?: review ?: "sin estado"
        return "Datos del servidor · $label"
    }

    /**
     * The sheet's detail block: type, species and estado with their origin in words, the photos
     * to ask for on the next visit and the findings of the [latest] analysis.
     */
    fun details(typeName: String, central: JSONObject?, latest: JSONObject?, legacySpecies: String?): String {
        val lines = mutableListOf("Tipo: $typeName")
        // Gives "común (científico)" when both are present, and either name alone when the other
        // is missing.
        val species = central?.let {
            val common = it.text("especieComun")
            if (common != null) it.text("especie")?.let { sci -> "$common ($sci)" } ?: common
            else it.text("especie")
        }
        if (species != null) {
            val origin = central?.text("especieOrigen")?.let { ORIGINS[it] }
            lines.add("Especie: $species · ${origin ?: "sin origen"}")
        } else if (!legacySpecies.isNullOrBlank()) {
            lines.add("Especie: $legacySpecies · ficha anterior, sin validar")
        }
        if (central != null) {
            central.text("estado")?.let { estado ->
                val origin = central.text("estadoOrigen")?.let { ORIGINS[it] }
                lines.add("Estado: $estado · ${origin ?: "sin origen"}")
            }
        }
        // A null central gives an empty list here, so this needs no null check.
        val pendientes = central.strings("fotosPendientes")
        if (pendientes.isNotEmpty()) {
            lines.add("Pedir en la próxima visita: foto ${pendientes.joinToString(", ")}")
        }
        if (latest != null) lines.addAll(findings(latest))
        return lines.joinToString("\n")
    }

    /**
     * The findings of one analysis: the hallazgos, the protocol photos that don't apply, the
     * comparison with the asset seen before and the notes left for the specialist.
     */
    fun findings(analysis: JSONObject): List<String> {
        val r = analysis.optJSONObject("resultado") ?: JSONObject()
        val out = mutableListOf<String>()

        r.optJSONArray("hallazgos")?.objects()?.forEach { h ->
            out.add("⚠ ${h.optString("detalle")}" +
                (if (h.optString("fuente") == "reportado") " (reportado, no se ve en las fotos)" else ""))
        }

        // Protocol photos that don't apply, except the one for a finding, with the reason.
        r.optJSONArray("protocolo")?.objects()?.filter { p ->
            p.optString("estado") == "no_aplica" && p.optString("foto") != "hallazgo"
        }?.forEach { p -> out.add("Sin foto de ${p.optString("foto")}: ${p.optString("motivo")}") }

        // "dudoso" also warns here, but summary only treats "no" as an alert; any other value adds
        // no line, while resumen is added either way.
        r.optJSONObject("comparacion")?.let { c ->
            when (c.optString("mismo_activo")) {
                "no" -> out.add("⚠ La IA cree que es OTRO activo: ${c.optString("por_que")}")
                "dudoso" -> out.add("⚠ La IA no puede confirmar que sea el mismo activo: ${c.optString("por_que")}")
            }
            c.text("resumen")?.let { out.add("Cambios: $it") }
        }

        val revisar = analysis.strings("revisar")
        if (revisar.isNotEmpty()) out.add("Para el especialista: ${revisar.joinToString("; ")}")

        return out
    }

    /**
     * The one-line notice of an analysis, marked as an alert when its [summary] is one.
     */
    fun notice(label: String, analysis: JSONObject): Notice {
        val (text, alert) = summary(analysis)
        return Notice(if (alert) "⚠ $label: $text" else "✦ $label · $text", alert)
    }

    /**
     * The one-line summary of an analysis and whether it is an alert. A different asset or
     * photos that don't show the asset are alerts on their own; otherwise the summary gives the
     * identification (or the estado) and the missing protocol photos.
     */
    fun summary(analysis: JSONObject): Pair<String, Boolean> {
        val r = analysis.optJSONObject("resultado") ?: JSONObject()
        val fotos = r.optJSONArray("fotos")
        // An empty or missing photo list is no alert; every entry must be an object with tipo
        // "otra".
        val sinAnclaje = fotos != null && fotos.length() > 0 &&
            (0 until fotos.length()).all { fotos.optJSONObject(it)?.optString("tipo") == "otra" }
        val comparacion = r.optJSONObject("comparacion")?.optString("mismo_activo")

        // Checked before the photo anchoring, so a different asset is the reported alert when both
        // apply.
        if (comparacion == "no") return "la IA cree que es otro activo" to true
        if (sinAnclaje) return "las fotos no muestran el activo" to true

        // Only the first option counts; with a confianza it reads "name (confianza)", otherwise
        // just the name.
        val titulo = r.optJSONArray("opciones")?.optJSONObject(0)?.let { op ->
            (op.text("nombre_comun") ?: op.text("especie"))
                ?.let { e -> op.text("confianza")?.let { c -> "$e ($c)" } ?: e }
        }
        val faltas = r.optJSONArray("protocolo")?.objects()
            ?.filter { it.optString("estado") == "falta" }
            ?.map { it.optString("foto") } ?: emptyList()

        val parts = listOfNotNull(
            titulo ?: r.text("estado")?.let { "estado $it" },
            faltas.takeIf { it.isNotEmpty() }?.let { "falta foto de ${it.joinToString(", ")}" },
        )

        val text = parts.joinToString(" · ")
        // Non-alert summaries never come out empty.
        return (if (text.isBlank()) "analizado" else text) to false
    }

    data class Notice(val text: String, val alert: Boolean)

    /**
     * The visit timeline, most recent first: one line per visit with what the operator
     * reported and the [summary] of its analysis, when there is one.
     */
    fun visits(
        visits: List<Pair<Long, JSONObject>>,
        analyses: Map<String, JSONObject>,
        ids: List<String>,
        format: (Long) -> String,
    ): String = visits.indices.reversed().joinToString("\n") { i ->
        val (at, visit) = visits[i]
        /**
         * Visits are listed newest first, and ids must line up with visits by index; a shorter ids
         * list throws.
         */
        val parts = mutableListOf(format(at))
        if (visit.optString("confirmacion") == "no_seguro") parts.add("no seguro de que sea el mismo")
        if (visit.optBoolean("reporta")) parts.add("⚠ reportó un problema")
        visit.text("observacion")?.let { parts.add("«$it»") }
        analyses[ids[i]]?.let { a ->
            val (text, alert) = summary(a)
            parts.add(if (alert) "⚠ IA: $text" else "IA: $text")
        }
        parts.joinToString(" · ")
    }

    /**
     * Missing keys, JSON null and blank strings all read as null, so a null value never shows up
     * as literal text and callers can fall back with ?:.
     */
    private fun JSONObject.text(key: String): String? =
        if (isNull(key)) null else optString(key).takeUnless { it.isBlank() }

    /**
     * Entries that are not objects are skipped.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).mapNotNull { optJSONObject(it) }

    private fun JSONObject?.strings(key: String): List<String> =
        this?.optJSONArray(key)?.let { a ->
            (0 until a.length()).mapNotNull { a.optString(it).takeUnless { s -> s.isBlank() } }
        }.orEmpty()
}
