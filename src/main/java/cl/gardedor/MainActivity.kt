/*
 * Shows the asset map and drives the whole visit flow around it. onCreate builds the store, the
 * analysis and the catalog, and resumes a half-finished visit from the saved draft. GPS fixes
 * arriving in onLocationChanged update the GPS marker and the nearby strip, then feed whichever
 * consumer is active: the sampling callback or the capture screen. A visit goes from askType or
 * startVisit, through startSampling and/or openCapture, to openVisitSheet, and ends in endVisit or
 * discardVisit. saveDraft persists the open visit at each step. The menu runs sync, benchmark and
 * diagnostics work, some of it on background threads that report back through runOnUiThread.
 */
package cl.gardedor

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import android.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import cl.gardedor.databinding.ActivityMainBinding
import cl.gardedor.databinding.DialogLayersBinding
import cl.gardedor.databinding.ItemAssetPhotoBinding
import cl.gardedor.databinding.SheetAssetBinding
import cl.gardedor.databinding.SheetSamplingBinding
import cl.gardedor.databinding.SheetVisitBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/** El mapa de activos: la pantalla de inicio, con el registro y las visitas. */
class MainActivity : AppCompatActivity(), LocationListener {
    /**
     * The lateinit fields are assigned in onCreate before any listener can fire.
     */
    lateinit var store: RecordStore
    lateinit var analysis: SessionAnalysis
    lateinit var catalog: Catalog
    lateinit var binding: ActivityMainBinding

    /** La última posición GPS, o null antes de la primera. */
    var lastFix: Location? = null

    /** El activo elegido en el mapa o la tira. */
    var selectedId: String? = null

    /** La visita abierta, y su captura mientras la cámara está a la vista. */
    var visit: Visit? = null
    /**
     * Set by openCapture and cleared by CaptureScreen.finish. While it is set, each GPS fix also
     * refreshes the capture screen.
     */
    var capture: CaptureScreen? = null
    /**
     * Non-null only while a sampling dialog is collecting fixes. onLocationChanged passes each new
     * fix to it.
     */
    private var sampling: ((Location) -> Unit)? = null

    /**
     * The four layers are added to the map at onCreate in a fixed order. osmdroid draws later
     * overlays on top, so the GPS dot covers the asset markers.
     */
    private val assetsLayer = FolderOverlay()
    private val gpsLayer = FolderOverlay()
    private val referencesLayer = FolderOverlay()
    private val sessionLayer = FolderOverlay()
    private var satellite = false

    /** Una visita: un id (el sessionId de todos sus registros) y los pasos que le quedan. */
    class Visit(
        val id: String,
        val assetId: String,
        val assetName: String,
        val isNew: Boolean,
        val withCapture: Boolean,
        val samples: JSONArray = JSONArray(),
        val photos: JSONArray = JSONArray(),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Configured before the layout inflates the map view, so tile requests and the cache use
         * this user agent and these directories.
         */
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = File(cacheDir, "osmdroid")
            osmdroidTileCache = File(cacheDir, "osmdroid/tiles")
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        store = RecordStore(this)
        analysis = SessionAnalysis(store) { ValidationMath.DEFAULT_PHONE_HEIGHT_METERS }
        /**
         * Returns the saved draft, if any. Text passed to the callback is shown in the panel
         * subtitle.
         */
        val draft = store.load { binding.selectedSubtitle.text = it }
        loadCatalog()

        /**
         * Opens at the asset of the most recent record when it has a location, and otherwise at a
         * fixed default point.
         */
        val start = store.latestRecord()?.optString("assetId")?.let(store::assetSummary)?.location ?: GeoPoint(-33.4594, -70.5863)
        binding.map.apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            controller.setZoom(17.0)
            controller.setCenter(start)
            overlays.addAll(listOf(referencesLayer, sessionLayer, assetsLayer, gpsLayer))
            // Scroll and zoom bursts are coalesced, so refreshMap runs once the map has been still
            // for 250 ms.
            addMapListener(DelayedMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent?) = true.also { refreshMap() }
                override fun onZoom(event: ZoomEvent?) = true.also { refreshMap() }
            }, 250))
            // only when the map's size changes: the strip's own layout passes reach the map too
            addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) refreshMap()
            }
        }

        binding.btnMyLocation.setOnClickListener { lastFix?.let { binding.map.controller.setCenter(GeoPoint(it.latitude, it.longitude)) } }
        binding.btnLayers.setOnClickListener { showLayers() }
        binding.btnNewSession.setOnClickListener { askText("Nombre de la nueva ronda", "") { name -> store.startRound(name); showRound() } }
        binding.btnShowOnMap.setOnClickListener { withSelected { id -> store.assetSummary(id)?.location?.let { binding.map.controller.setZoom(19.0); binding.map.controller.setCenter(it) } } }
        binding.panelContent.setOnClickListener { withSelected(::showAssetSheet) }
        binding.btnPhotos.setOnClickListener { withSelected(::showPhotos) }
        binding.btnReference.setOnClickListener { withSelected(::askReference) }
        binding.btnRename.setOnClickListener { withSelected { id -> askText("Nuevo nombre", store.assetName(id)) { store.renameAsset(id, it); refreshAll() } } }
        binding.btnResults.setOnClickListener { showResults() }
        binding.btnDelete.setOnClickListener { withSelected(::confirmDelete) }
        binding.fabRegister.setOnClickListener { askType() }
        binding.btnMore.setOnClickListener { showMenu(it) }
        binding.gpsDot.tintBackground(qualityColor(Quality.UNKNOWN))
        showRound()
        refreshReferences()
        refreshPanel()
        /**
         * Location updates are started right away when the permission is already held, and again
         * from the permission result.
         */
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA), 1)
        startLocation()

        // Una visita que quedó a medias se retoma donde estaba.
        val active = draft?.activeAssetId?.let { store.pendingVisit(it) }
        /**
         * A draft is resumed only when the store still has a pending visit for the draft's asset
         * with the same visit id. Otherwise the draft is ignored.
         */
        if (draft != null && active != null && active.visitId == draft.activeId) {
            // A resumed visit always reopens the camera, with the draft's samples and photos.
            visit = Visit(active.visitId, active.assetId, draft.activeAssetName ?: store.assetName(active.assetId), active.isNew, true, draft.samples, draft.photos)
            openCapture()
        }
    }

    override fun onResume() {
        super.onResume()
        binding.map.onResume()
    }

    override fun onPause() {
        binding.map.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        super.onDestroy()
    }

    private fun loadCatalog() {
        // The catalog is read from the bundled asset together with the copy in filesDir, which
        // sync receives as its target file.
        catalog = Catalog.load(assets.open(Catalog.FILE).bufferedReader().use { it.readText() }, File(filesDir, Catalog.FILE))
    }

    private fun granted(permission: String) = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        startLocation()
    }

    @SuppressLint("MissingPermission")
    private fun startLocation() {
        // Without fine-location permission, no updates are requested, so lastFix stays null.
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) return
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
    }

    override fun onLocationChanged(location: Location) {
        lastFix = location
        // The dot's colour follows the fix's accuracy, and the mock flag is shown when the
        // position comes from a mock provider.
        binding.gpsDot.tintBackground(qualityColor(gpsQuality(location.accuracy)))
        binding.gpsText.text = "±${location.accuracy.toDouble().fmtLength()}"
        binding.gpsExternal.visibility = if (location.isMockLocation()) View.VISIBLE else View.GONE
        // The GPS layer holds only the current position: each fix replaces the previous marker.
        gpsLayer.items.clear()
        gpsLayer.add(Marker(binding.map).apply {
            position = GeoPoint(location.latitude, location.longitude)
            icon = dotIcon(getColor(R.color.map_gps), 16)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            setInfoWindow(null)
            // the tap goes on to the asset under the dot
            setOnMarkerClickListener { _, _ -> false }
        })
        binding.map.invalidate()
        refreshStrip()
        // The sampling callback runs before the capture refresh. Both receive the same fix.
        sampling?.invoke(location)
        capture?.refresh()
    }

    private fun withSelected(action: (String) -> Unit) {
        // Without a selection, the action is skipped and a toast asks the user to choose an asset.
        selectedId?.let(action) ?: Toast.makeText(this, R.string.sheet_no_selection_subtitle, Toast.LENGTH_SHORT).show()
    }

    fun select(assetId: String?) {
        selectedId = assetId
        refreshPanel()
        refreshSession()
    }

    fun refreshAll() {
        // Drops a selection whose asset no longer has a summary, for example after a deletion,
        // before the panels redraw.
        if (selectedId?.let(store::assetSummary) == null) selectedId = null
        refreshMap()
        refreshPanel()
        refreshReferences()
        refreshSession()
    }

    // ---- mapa ------------------------------------------------------------------------------

    /** Caja visible: sur, oeste, norte, este. */
    private fun box(): DoubleArray = binding.map.boundingBox.let { doubleArrayOf(it.latSouth, it.lonWest, it.latNorth, it.lonEast) }

    /** Marcadores o grupos de la vista, como la prueba de carga consulta la zona del mapa. */
    fun refreshMap() {
        val map = binding.map
        // Nothing can be queried before the first layout, because the bounding box needs a sized
        // map.
        if (map.width == 0 || map.height == 0) return
        val (south, west, north, east) = box()
        assetsLayer.items.clear()
        // Individual markers are drawn only at zoom 17 or higher and with at most 2500 assets in
        // view. Otherwise assets are grouped into clusters.
        if (map.zoomLevelDouble >= 17 && store.countInBox(south, west, north, east) <= 2500) {
            for (asset in store.assetsInBox(south, west, north, east, 2500)) {
                val location = asset.location ?: continue
                assetsLayer.add(Marker(map).apply {
                    position = location
                    title = asset.name
                    icon = markerIcon(qualityColor(asset.quality), 32, R.drawable.ic_tree)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    setOnMarkerClickListener { _, _ -> select(asset.id); true }
                })
            }
        } else {
            // The cluster cell is 320 pixels converted to degrees. For example, a view 0.01° tall
            // and 1000 px high gives cells 0.0032° tall.
            for (cluster in store.clustersInBox(south, west, north, east, (north - south) / map.height * 320, (east - west) / map.width * 320)) {
                assetsLayer.add(Marker(map).apply {
                    position = cluster.location
                    title = "${cluster.count} activos"
                    icon = countIcon(cluster.count)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    setOnMarkerClickListener { _, m ->
                        cluster.assetId?.let { select(it) } ?: m.controller.animateTo(cluster.location, m.zoomLevelDouble + 2, null)
                        true
                    }
                })
            }
        }
        map.invalidate()
        refreshStrip()
    }

    /** Disco con el número de activos del grupo. */
    private fun countIcon(count: Int): BitmapDrawable {
        val size = dp(36)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = getColor(R.color.md_primary)
        // An inner disc 2 dp smaller leaves a white ring around the primary colour.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - dp(2), paint)
        paint.apply { color = Color.WHITE; textSize = dp(13).toFloat(); textAlign = Paint.Align.CENTER }
        // Ascent is negative, so subtracting half of (descent + ascent) centres the digits
        // vertically. For example, ascent −12 and descent 3 move the baseline 4.5 px below the
        // centre.
        canvas.drawText(count.toString(), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return BitmapDrawable(resources, bitmap)
    }

    /** Los 30 activos más cercanos al centro del mapa dentro de la vista. */
    fun refreshStrip() {
        if (binding.map.width == 0) return
        val center = binding.map.mapCenter
        // Only assets inside the visible box are listed, nearest to the map centre first, up to
        // 30.
        val near = store.nearestAssets(center.latitude, center.longitude, 30, box())
        binding.strip.removeAllViews()
        binding.stripEmpty.visibility = if (near.isEmpty()) View.VISIBLE else View.GONE
        for (asset in near) {
            val card = ItemAssetPhotoBinding.inflate(layoutInflater, binding.strip, false)
            val thumb = asset.coverPhoto?.let { Thumbnails.decode(it, 240) }
            card.photo.setImageBitmap(thumb)
            card.placeholder.visibility = if (thumb == null) View.VISIBLE else View.GONE
            card.name.text = asset.name
            val fix = lastFix
            // The distance is measured from the last fix. It is left blank without a fix or
            // without an asset location.
            card.distance.text = if (fix != null && asset.location != null) {
                ValidationMath.geodesicDistanceMeters(fix.latitude, fix.longitude, asset.location.latitude, asset.location.longitude).fmtLength()
            } else ""
            card.root.findViewById<View>(R.id.statusDot).tintBackground(qualityColor(asset.quality))
            card.root.setOnClickListener { select(asset.id) }
            binding.strip.addView(card.root)
        }
    }

    private fun showRound() {
        binding.roundText.text = store.activeRound()?.let { "Ronda: ${it.name}" } ?: ""
        // The label is hidden when there is no active round.
        binding.roundText.visibility = if (binding.roundText.text.isEmpty()) View.GONE else View.VISIBLE
    }

    /** El estado del activo según su última visita en la cola de envío. */
    private fun statusOf(assetId: String): String {
        val latest = store.visitsOf(assetId).lastOrNull()
        // Only the most recent visit counts. Whether it has been retried is passed as tries
        // greater than 0.
        return AssetSheetText.status(store.centralOf(assetId), latest?.state, (latest?.tries ?: 0) > 0)
    }

    fun refreshPanel() {
        val summary = selectedId?.let(store::assetSummary)
        if (summary == null) {
            binding.selectedTitle.setText(R.string.sheet_no_selection_title)
            binding.selectedSubtitle.setText(R.string.sheet_no_selection_subtitle)
            binding.selectedStatus.text = ""
            return
        }
        binding.selectedTitle.text = summary.name
        // The panel subtitle shows the type, the session count and the photo count of the selected
        // asset.
        binding.selectedSubtitle.text = "${typeName(summary.id)} · ${summary.sessionCount} sesiones · ${summary.photoCount} fotos"
        binding.selectedStatus.text = statusOf(summary.id)
    }

    /** The catalog type of an asset ("otro" when it has none). */
    fun typeOf(assetId: String) = catalog.type(store.assetType(assetId) ?: "")

    private fun typeName(assetId: String) = typeOf(assetId).name

    // ---- capas -----------------------------------------------------------------------------

    private fun showLayers() {
        val layers = DialogLayersBinding.inflate(layoutInflater)
        layers.baseToggle.check(if (satellite) R.id.baseSatellite else R.id.baseMap)
        layers.baseToggle.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            satellite = id == R.id.baseSatellite
            binding.map.setTileSource(if (satellite) TileSourceFactory.USGS_SAT else TileSourceFactory.MAPNIK)
        }
        for ((switch, layer) in listOf(layers.switchAssets to assetsLayer, layers.switchGps to gpsLayer,
                layers.switchReferences to referencesLayer, layers.switchSession to sessionLayer)) {
            switch.isChecked = layer.isEnabled
            // Each switch enables or disables its whole overlay, and the map is redrawn.
            switch.setOnCheckedChangeListener { _, on -> layer.isEnabled = on; binding.map.invalidate() }
        }
        MaterialAlertDialogBuilder(this).setView(layers.root).setPositiveButton(R.string.action_close, null).show()
    }

    private fun refreshReferences() {
        referencesLayer.items.clear()
        for (id in store.references.keys()) {
            val ref = store.references.optJSONObject(id) ?: continue
            // References without both coordinates are skipped.
            if (!ref.has("latitude") || !ref.has("longitude")) continue
            // Only "verified_topographic" gets the verified colour. Any other quality is drawn as
            // approximate.
            val color = if (ref.optString("quality") == "verified_topographic") R.color.map_reference_verified else R.color.map_reference_approximate
            referencesLayer.add(dot(GeoPoint(ref.getDouble("latitude"), ref.getDouble("longitude")), color, "Referencia: ${store.assetName(id)}"))
        }
        binding.map.invalidate()
    }

    private fun dot(point: GeoPoint, color: Int, label: String) = Marker(binding.map).apply {
        position = point
        title = label
        icon = dotIcon(getColor(color), 14)
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
    }

    /** Las estimaciones y los rayos de las fotos de la última sesión del activo elegido. */
    private fun refreshSession() {
        sessionLayer.items.clear()
        // Only the last session evaluation of the selected asset is drawn. With no selection, the
        // layer is left empty.
        val session = selectedId?.let { analysis.sessionEvaluations(it).lastOrNull() }
        if (session != null) {
            // A triangulation with a null latitude has no position, so it is not drawn.
            session.triangulation?.takeIf { !it.isNull("latitude") }?.let {
                sessionLayer.add(dot(GeoPoint(it.getDouble("latitude"), it.getDouble("longitude")), R.color.map_triangulation, "Triangulación"))
            }
            session.offset?.let { sessionLayer.add(dot(GeoPoint(it.getDouble("latitude"), it.getDouble("longitude")), R.color.map_offset, "Desplazamiento")) }
            for (photo in session.metadata) {
                val lat = photo.optDouble("gpsAtShutterLatitude", Double.NaN)
                val lon = photo.optDouble("gpsAtShutterLongitude", Double.NaN)
                val bearing = photo.optDouble("cameraAimBearingTrueDegrees", Double.NaN)
                // Photos missing a shutter position or an aim bearing default to NaN and get no
                // ray.
                if (!lat.isFinite() || !lon.isFinite() || !bearing.isFinite()) continue
                // Each ray runs from the shutter position, along the true aim bearing, for the
                // candidate radius.
                val (endLat, endLon) = ValidationMath.destination(lat, lon, bearing, ViewGeometry.CANDIDATE_RADIUS_METERS)
                sessionLayer.add(Polyline(binding.map).apply {
                    setPoints(listOf(GeoPoint(lat, lon), GeoPoint(endLat, endLon)))
                    outlinePaint.color = getColor(R.color.map_ray)
                })
            }
        }
        binding.map.invalidate()
    }

    // ---- ficha y acciones del activo ---------------------------------------------------------

    private fun showAssetSheet(assetId: String) {
        val summary = store.assetSummary(assetId) ?: return
        val sheet = SheetAssetBinding.inflate(layoutInflater)
        val dialog = MaterialAlertDialogBuilder(this).setView(sheet.root).create()
        summary.coverPhoto?.let { Thumbnails.decode(it, 512) }?.let(sheet.photo::setImageBitmap)
        sheet.photoCount.text = "${summary.photoCount} fotos"
        sheet.name.text = summary.name
        sheet.status.text = statusOf(assetId)
        val central = store.centralOf(assetId)
        sheet.details.text = AssetSheetText.details(typeName(assetId), central, store.analysesOf(assetId).lastOrNull(),
            store.attributesOf(assetId)?.optString("species")?.takeIf(String::isNotBlank))
        val visits = store.visitsOf(assetId)
        sheet.visits.text = AssetSheetText.visits(
            visits.map { it.json.optLong("timestamp") to it.json },
            visits.mapNotNull { v -> store.analysisOf(v.visitId)?.let { v.visitId to it } }.toMap(),
            visits.map { it.visitId },
            ::formatDateTime,
        )
        sheet.history.text = analysis.sessionEvaluations(assetId).joinToString("\n") { s ->
            listOfNotNull(
                formatDateTime(s.timestamp),
                "GPS ${s.gpsReadingCount} lecturas" + (s.gpsMeanAccuracyMeters?.let { " ±${it.fmtLength()}" } ?: ""),
                s.triangulation?.let { "triangulación ${validity(s.geometricallyValid, it)}" },
                s.offset?.let { "desplazamiento ${validity(s.offsetValid, it)}" },
                (s.errorMeters ?: s.gpsErrorMeters)?.let { "error de referencia ${it.fmtLength()}" },
            ).joinToString(" · ")
        }
        sheet.btnClose.setOnClickListener { dialog.dismiss() }
        sheet.btnDelete.setOnClickListener { dialog.dismiss(); confirmDelete(assetId) }
        // A remeasure collects a new location without photos. The visit button opens the camera.
        sheet.btnRemeasure.setOnClickListener { dialog.dismiss(); startVisit(assetId, withCapture = false) }
        sheet.btnVisit.setOnClickListener { dialog.dismiss(); startVisit(assetId, withCapture = true) }
        dialog.show()
    }

    private fun validity(valid: Boolean, estimate: JSONObject): String {
        val flags = estimate.optJSONArray("qualityFlags") ?: JSONArray()
        val labels = (0 until flags.length()).map { flagLabel(flags.getString(it)) }
        // Produces, for example, "no válida (label1, label2)", or just "válida" when there are no
        // quality flags.
        return (if (valid) "válida" else "no válida") + if (labels.isEmpty()) "" else " (${labels.joinToString(", ")})"
    }

    private fun showPhotos(assetId: String) {
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(8)) }
        val dialog = MaterialAlertDialogBuilder(this).setTitle(store.assetName(assetId)).setView(ScrollView(this).apply { addView(list) })
            .setPositiveButton(R.string.action_close, null).create()
        val paths = store.assetPhotoPaths(assetId)
        if (paths.isEmpty()) list.addView(TextView(this).apply { text = "Sin fotos" })
        for (path in paths) {
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(4), 0, dp(4)) }
            row.addView(ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(72), dp(72))
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageBitmap(Thumbnails.decode(path, 160))
            })
            row.addView(TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                setPadding(dp(8), 0, dp(8), 0)
                // Rows show when the photo was taken, falling back to the file name when no time
                // can be read.
                text = photoTakenAt(path)?.let(::formatDateTime) ?: File(path).name
            })
            row.addView(com.google.android.material.button.MaterialButton(this).apply {
                setText(R.string.action_delete)
                setOnClickListener {
                    // Removes the record and then the file. The list is rebuilt only if the asset
                    // still has a summary after the deletion.
                    store.deletePhoto(path)
                    File(path).delete()
                    dialog.dismiss()
                    refreshAll()
                    if (store.assetSummary(assetId) != null) showPhotos(assetId)
                }
            })
            list.addView(row)
        }
        dialog.show()
    }

    /** Fija la referencia del activo: el centro del mapa (aproximada) o coordenadas escritas (topográfica). */
    private fun askReference(assetId: String) {
        MaterialAlertDialogBuilder(this).setTitle(R.string.action_mark_reference)
            .setItems(arrayOf("Punto del centro del mapa", "Coordenadas medidas")) { _, which ->
                if (which == 0) {
                    val c = binding.map.mapCenter
                    saveReference(assetId, c.latitude, c.longitude, "approximate_map")
                } else {
                    askText("Latitud, longitud", "") { text ->
                        val parts = text.split(",", ";", " ").filter(String::isNotBlank).map { it.toDoubleOrNull() }
                        val lat = parts.getOrNull(0)
                        val lon = parts.getOrNull(1)
                        // Accepts exactly two numbers, with latitude in −90..90 and longitude in
                        // −180..180. Anything else shows a toast and saves nothing.
                        if (parts.size != 2 || lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
                            Toast.makeText(this, "Coordenadas fuera de rango", Toast.LENGTH_LONG).show()
                        } else saveReference(assetId, lat, lon, "verified_topographic")
                    }
                }
            }.show()
    }

    private fun saveReference(assetId: String, lat: Double, lon: Double, quality: String) {
        // Overwrites any previous reference of the asset and stamps it with the current time.
        store.references.put(assetId, JSONObject().put("latitude", lat).put("longitude", lon).put("quality", quality).put("timestamp", System.currentTimeMillis()))
        store.saveReferences()
        refreshReferences()
        refreshSession()
    }

    /** Las estadísticas de validación de las sesiones del activo elegido, o de todas. */
    fun resultsText(): String {
        // Uses the sessions of the selected asset, or the light evaluations of every session when
        // nothing is selected.
        val sessions = selectedId?.let(analysis::sessionEvaluations) ?: analysis.allSessionsLight()
        return listOf("gps" to "GPS", "triangulation" to "Triangulación", "offset" to "Desplazamiento").joinToString("\n\n") { (method, label) ->
            val s = analysis.statsJson(sessions, null, method)
            // Statistics stored as null are shown as "—".
            fun meters(key: String) = if (s.isNull(key)) "—" else s.getDouble(key).fmtLength()
            "$label: ${s.getInt("validGeometricSessions")} de ${s.getInt("totalSessions")} sesiones válidas (${(s.getDouble("validRate") * 100).fmt(0)} %)\n" +
                "con referencia: ${s.getInt("sessionsWithReferenceAndValidEstimate")} · error medio ${meters("meanErrorMeters")} · mediana ${meters("medianErrorMeters")} · p95 ${meters("percentile95ErrorMeters")} · máximo ${meters("maximumErrorMeters")}\n" +
                "hasta 1 m: ${s.getInt("within1m")} · 2 m: ${s.getInt("within2m")} · 5 m: ${s.getInt("within5m")}"
        }
    }

    private fun showResults() {
        MaterialAlertDialogBuilder(this).setTitle(R.string.action_results).setMessage(resultsText())
            .setPositiveButton("Exportar GeoJSON") { _, _ -> exportGeoJson() }
            .setNegativeButton(R.string.action_close, null).show()
    }

    /**
     * Exports go to a subdirectory of the cache, created on demand.
     */
    private fun exportFile(name: String) = File(cacheDir, "exports/$name").also { it.parentFile!!.mkdirs() }

    fun exportGeoJson() {
        val file = exportFile("catastro.geojson")
        file.bufferedWriter().use(analysis::writeGeoJson)
        share(file, "application/geo+json")
    }

    private fun share(file: File, type: String) {
        // Shared through the app's FileProvider, with read permission granted to the receiving
        // app.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, file.name))
    }

    private fun confirmDelete(assetId: String) {
        MaterialAlertDialogBuilder(this).setMessage("¿Eliminar ${store.assetName(assetId)} con sus fotos y visitas?")
            .setPositiveButton(R.string.action_delete) { _, _ ->
                store.deleteAsset(assetId).forEach { File(it).delete() }
                select(null)
                refreshAll()
            }.setNegativeButton(R.string.action_cancel, null).show()
    }

    /** Un texto en un diálogo; uno vacío se rechaza. */
    private fun askText(title: String, initial: String, done: (String) -> Unit) {
        val input = EditText(this).apply { setText(initial); inputType = InputType.TYPE_CLASS_TEXT }
        MaterialAlertDialogBuilder(this).setTitle(title).setView(input)
            .setPositiveButton(R.string.action_save) { _, _ ->
                val text = input.text.toString().trim()
                if (text.isEmpty()) Toast.makeText(this, "El texto no puede quedar vacío", Toast.LENGTH_SHORT).show() else done(text)
            }.setNegativeButton(R.string.action_cancel, null).show()
    }

    // ---- registro, visita y nueva medición ----------------------------------------------------

    private fun askType() {
        val types = catalog.types
        MaterialAlertDialogBuilder(this).setTitle(R.string.field_type).setItems(types.map { it.name }.toTypedArray()) { _, which ->
            val assetId = UUID.randomUUID().toString()
            store.setAssetType(assetId, types[which].id)
            visit = Visit(UUID.randomUUID().toString(), assetId, store.nextDefaultAssetName(), isNew = true, withCapture = true)
            startSampling()
        }.show()
    }

    /** Visita (fotos y ficha) o nueva medición (ubicación y ficha) de un activo existente. */
    fun startVisit(assetId: String, withCapture: Boolean) {
        visit = Visit(UUID.randomUUID().toString(), assetId, store.assetName(assetId), isNew = false, withCapture = withCapture)
        // With capture, an existing asset goes straight to the camera. A remeasure samples the
        // location first.
        if (withCapture) openCapture() else startSampling()
    }

    /** Junta [SAMPLES] posiciones junto al activo y las deja en un registro "ubicacion" pendiente. */
    private fun startSampling() {
        val v = visit ?: return
        val sheet = SheetSamplingBinding.inflate(layoutInflater)
        val dialog = Dialog(this).apply { setContentView(sheet.root); setCancelable(false) }
        val fixes = mutableListOf<ViewGeometry.Fix>()
        sheet.progress.max = SAMPLES
        sheet.count.text = "0 / $SAMPLES"
        sheet.detail.setText(R.string.gps_searching)
        // Cancelling stops the callback. For a new asset, it also deletes the asset created by
        // askType.
        sheet.btnCancel.setOnClickListener {
            sampling = null
            dialog.dismiss()
            if (v.isNew) store.deleteAsset(v.assetId)
            endVisit()
        }
        sampling = { location ->
            fixes += ViewGeometry.Fix(location.elapsedRealtimeNanos / 1e9, location.latitude, location.longitude, location.accuracy.toDouble())
            v.samples.put(JSONObject().put("latitude", location.latitude).put("longitude", location.longitude)
                .put("accuracyMeters", location.accuracy.toDouble()).put("timestamp", location.time))
            val lat = fixes.map { it.lat }.average()
            val lon = fixes.map { it.lon }.average()
            val spread = sqrt(fixes.map { ViewGeometry.distanceMeters(lat, lon, it.lat, it.lon).let { d -> d * d } }.average())
            sheet.progress.progress = fixes.size
            sheet.count.text = "${fixes.size} / $SAMPLES"
            sheet.detail.text = "última ±${location.accuracy.toDouble().fmtLength()} · dispersión ${spread.fmtLength()} · " +
                if (ViewGeometry.stablePair(fixes) != null) "punto estable" else "aún sin punto estable"
            if (fixes.size >= SAMPLES) {
                // Clearing the callback first stops later fixes from writing a second record.
                sampling = null
                dialog.dismiss()
                store.addRecord(JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("kind", "ubicacion")
                    .put("assetId", v.assetId)
                    .put("assetName", v.assetName)
                    .put("sessionId", v.id)
                    .put("timestamp", System.currentTimeMillis())
                    .put("latitude", lat)
                    .put("longitude", lon)
                    .put("samples", v.samples), pending = true)
                // The draft is saved after the record so that a restart can resume the visit. The
                // visit then continues to the camera or to the sheet.
                saveDraft()
                if (v.withCapture) openCapture() else openVisitSheet()
            }
        }
        dialog.show()
    }

    private fun openCapture() {
        val v = visit ?: return
        capture = CaptureScreen(this, v).also { it.show() }
    }

    /** Guarda la visita abierta para retomarla si la app se cierra. */
    fun saveDraft() {
        val v = visit
        // With no open visit, empty values are written, which leaves no visit to resume.
        store.saveDraft(v?.id, v?.assetId, v?.assetName ?: "", v?.samples ?: JSONArray(), v?.photos ?: JSONArray())
    }

    private fun endVisit() {
        // The visit is cleared before saveDraft, so the saved draft no longer holds it.
        visit = null
        saveDraft()
        refreshAll()
    }

    /** Descarta la visita abierta y borra sus fotos. */
    fun discardVisit() {
        val v = visit ?: return
        // store.discardVisit returns the paths of the visit's files, which are deleted here.
        store.discardVisit(v.assetId).forEach { File(it).delete() }
        endVisit()
    }

    /** La ficha de la visita: antes y ahora, si es el mismo activo, la observación y el reporte. */
    fun openVisitSheet() {
        val v = visit ?: return
        val pending = store.pendingVisit(v.assetId)
        val sheet = SheetVisitBinding.inflate(layoutInflater)
        val dialog = Dialog(this).apply { setContentView(sheet.root); setCancelable(false) }
        // The store's pending visit takes precedence over the in-memory one for the new flag, the
        // photos and the location.
        val isNew = pending?.isNew ?: v.isNew
        sheet.title.text = v.assetName
        val photos = pending?.photos.orEmpty()
        val hasLocation = pending?.hasLocation ?: false
        sheet.subtitle.text = "${photos.size} fotos · " + if (hasLocation) "ubicación medida" else "sin ubicación nueva"
        // The warning lists what the visit lacks, e.g. "Visita sin ubicación y sin fotos".
        val missing = listOfNotNull("sin ubicación".takeIf { !hasLocation }, "sin fotos".takeIf { photos.isEmpty() })
        sheet.warning.visibility = if (missing.isEmpty()) View.GONE else View.VISIBLE
        sheet.warning.text = "Visita ${missing.joinToString(" y ")}"
        sheet.beforeColumn.visibility = if (isNew) View.GONE else View.VISIBLE
        store.assetSummary(v.assetId)?.coverPhoto?.let { Thumbnails.decode(it, 320) }?.let(sheet.beforePhoto::setImageBitmap)
        photos.firstOrNull()?.let { Thumbnails.decode(it, 320) }?.let(sheet.nowPhoto::setImageBitmap)
        sheet.sameToggle.visibility = if (isNew) View.GONE else View.VISIBLE
        sheet.sameToggle.check(R.id.sameYes)
        sheet.btnSave.setOnClickListener {
            dialog.dismiss()
            // The visit is confirmed in the store, then its form is saved. The confirmation is
            // "no_seguro" only when the unsure button is checked, and "si" otherwise.
            store.confirmVisit(v.assetId)
            store.saveVisit(v.id, v.assetId, JSONObject()
                .put("confirmacion", if (sheet.sameToggle.checkedButtonId == R.id.sameUnsure) "no_seguro" else "si")
                .put("observacion", sheet.observation.text?.toString()?.trim().orEmpty())
                .put("reporta", sheet.report.isChecked)
                .put("tipo", store.assetType(v.assetId) ?: "otro")
                .put("timestamp", System.currentTimeMillis()))
            endVisit()
            // After saving, the visited asset becomes the selection.
            select(v.assetId)
        }
        sheet.btnDiscard.setOnClickListener {
            dialog.dismiss()
            discardVisit()
        }
        dialog.show()
    }

    // ---- menú: sincronización, ajustes y diagnóstico ----------------------------------------

    private fun showMenu(anchor: View) {
        val menu = PopupMenu(this, anchor)
        val entries = listOf<Pair<String, () -> Unit>>(
            "Sincronizar con la central" to ::sync,
            "Servidor central…" to ::askServer,
            "Prueba de carga" to ::runBenchmark,
            "Sonda GNSS en bruto" to ::runGnssProbe,
            "Registro de eventos" to ::showEventLog,
            "Copia de la base de datos" to ::shareDatabase,
        )
        // Each item's id is its index in entries, which the click handler uses to find the action.
        entries.forEachIndexed { i, (label, _) -> menu.menu.add(0, i, i, label) }
        menu.setOnMenuItemClickListener { entries[it.itemId].second(); true }
        menu.show()
    }

    /**
     * Read fresh on each access. It holds the central server's URL and token.
     */
    private val settings get() = getSharedPreferences("central", Context.MODE_PRIVATE)

    private fun askServer() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        val url = EditText(this).apply { hint = "URL de la central"; setText(settings.getString("url", "")); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI }
        val token = EditText(this).apply { hint = "Token del teléfono"; setText(settings.getString("token", "")) }
        box.addView(url)
        box.addView(token)
        MaterialAlertDialogBuilder(this).setTitle("Servidor central").setView(box)
            .setPositiveButton(R.string.action_save) { _, _ ->
                settings.edit().putString("url", url.text.toString().trim()).putString("token", token.text.toString().trim()).apply()
            }.setNegativeButton(R.string.action_cancel, null).show()
    }

    private fun sync() {
        val url = settings.getString("url", "").orEmpty()
        if (url.isBlank()) {
            Toast.makeText(this, "Falta la dirección del servidor central (menú: Servidor central)", Toast.LENGTH_LONG).show()
            return
        }
        val api = CentralApi(url, settings.getString("token", "").orEmpty())
        // A missing versionName is sent as "0".
        val version = packageManager.getPackageInfo(packageName, 0).versionName ?: "0"
        // Sync runs off the main thread. Its report is shown back on the UI thread.
        thread {
            val report = Sync(store, api, catalog.version, version, File(filesDir, Catalog.FILE)).run()
            runOnUiThread { showReport(report) }
        }
    }

    private fun showReport(report: Sync.Report) {
        // Sync receives the catalog file, so the catalog is reloaded from it before the screens
        // redraw.
        loadCatalog()
        refreshAll()
        val lines = mutableListOf("Visitas enviadas: ${report.sent} · con error: ${report.failed}")
        report.error?.let { lines += it }
        report.analyses.forEach { change ->
            lines += AssetSheetText.notice(store.assetName(change.optString("activoId")), change.optJSONObject("datos") ?: JSONObject()).text
        }
        MaterialAlertDialogBuilder(this).setTitle("Sincronización").setMessage(lines.joinToString("\n"))
            .setPositiveButton(R.string.action_close, null).show()
    }

    private fun runBenchmark() {
        Toast.makeText(this, "Prueba de carga en curso; ver el registro de eventos", Toast.LENGTH_SHORT).show()
        // The benchmark runs on its own thread and logs to the store's event log, not to the
        // screen.
        thread { LoadBenchmark(this, LoadBenchmark.logTo(store)).run() }
    }

    private fun runGnssProbe() {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Without the permission, the probe only asks for it. The user has to start the probe
            // again afterwards.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
            return
        }
        GnssRawProbe(this, LoadBenchmark.logTo(store)).run()
    }

    private fun showEventLog() {
        // A missing or blank log shows "Sin eventos".
        val log = store.eventLogFile.takeIf(File::exists)?.readText().orEmpty().ifBlank { "Sin eventos" }
        val scroll = ScrollView(this).apply {
            addView(TextView(this@MainActivity).apply { text = log; setTextIsSelectable(true); setPadding(dp(16), dp(8), dp(16), dp(8)) })
            // Scrolling is posted so that it runs after layout, when the text height is known.
            post { fullScroll(View.FOCUS_DOWN) }
        }
        MaterialAlertDialogBuilder(this).setTitle("Registro de eventos").setView(scroll).setPositiveButton(R.string.action_close, null).show()
    }

    private fun shareDatabase() {
        val file = exportFile("catastro-copia.db")
        // A snapshot of the database is written to the exports directory and then shared.
        store.snapshotTo(file)
        share(file, "application/vnd.sqlite3")
    }

    companion object {
        /** Posiciones que junta una medición de la ubicación. */
        const val SAMPLES = 10
    }
}
