/*
 * Runs the camera screen for one visit and turns each shot into a pending "foto" record. show()
 * wires the view, camera and rotation sensor. Each sensor event and each GPS fix sent in by
 * MainActivity calls refresh(), which redraws the chips, the candidate assets and the hint from
 * the latest fix and aim(). shoot() freezes the fix, aim and heading state before the picture is
 * taken, then stores the record and the draft when the camera reports success. finish() must run
 * on every exit so that later fixes stop reaching refresh().
 */
package cl.gardedor

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.SystemClock
import android.view.ScaleGestureDetector
import android.widget.TextView
import android.widget.Toast
import cl.gardedor.databinding.ViewCaptureBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * La pantalla de captura de una visita: la cámara con su retícula, los datos de orientación y GPS
 * de cada foto, y los activos candidatos a la vista.
 */
class CaptureScreen(private val activity: MainActivity, private val visit: MainActivity.Visit) : SensorEventListener {
    private val binding = ViewCaptureBinding.inflate(activity.layoutInflater)
    private val dialog = CaptureDialog(this, activity, R.style.Theme_Catastro_Capture)
    private val camera = CaptureScreenNewCamera(activity)
    private val sensors = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Set by show() and cleared by finish(). While false, refresh() does nothing, and the camera
     * receives the `{ open }` check.
     */
    private var open = false
    /**
     * Filled in by the camera's callback once it knows the lens. Until then, aim() falls back to
     * the uncalibrated axis and horizontalFov() uses the default field of view.
     */
    private var characteristics: CameraBackend.Characteristics? = null

    /** Matriz dispositivo→mundo (este, norte, arriba) del último evento de rotación. */
    private var deviceToWorld: FloatArray? = null
    /**
     * Starts as unreliable and is updated from both sensor events and accuracy callbacks. It is
     * stored with each photo as headingSensorAccuracy.
     */
    private var headingAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE
    /**
     * The timestamp of the last rotation event, in nanoseconds. A value of 0 means no event yet,
     * so shoot() records no heading age.
     */
    private var headingAt = 0L
    /**
     * Null when the visited asset has no stored location. The distance chip then shows "—".
     */
    private val target = activity.store.assetSummary(visit.assetId)?.location?.let { ViewGeometry.Asset(visit.assetId, it.latitude, it.longitude, visit.assetName) }

    /** Las fotos de esta visita, con su tipo. */
    private val kinds = mutableListOf<String>()

    fun show() {
        open = true
        dialog.setContentView(binding.root)
        dialog.setCancelable(false)
        binding.assetName.text = visit.assetName
        // Rebuilds the taken kinds from the visit's photos, which may come from a resumed draft.
        // Calling show() a second time on the same instance would append them again.
        for (i in 0 until visit.photos.length()) kinds += visit.photos.getJSONObject(i).optString("kind")
        binding.btnClose.setOnClickListener { requestClose() }
        // Ends the capture but keeps the visit, so that openVisitSheet() can read it.
        binding.btnDone.setOnClickListener { finish(); activity.openVisitSheet() }
        binding.shutter.setOnClickListener { shoot() }
        val pinch = ScaleGestureDetector(activity, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector) = camera.scaleZoom(detector.scaleFactor)
        })
        binding.preview.setOnTouchListener { _, event -> pinch.onTouchEvent(event) }
        // The zoom callback shows the ratio to one decimal, e.g. 2.0×. The characteristics
        // callback enables the calibrated aim.
        camera.bind(binding.preview, { open }, { binding.zoomChip.text = "${it.fmt(1)}×" }, { characteristics = it }, CameraFailureHandler(this))
        // Devices without a rotation-vector sensor register nothing. In that case deviceToWorld
        // stays null, and the compass shows "—".
        sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        dialog.show()
        showCount()
        refresh()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // A fresh array for each event replaces deviceToWorld instead of overwriting the matrix
        // that aim() may have read.
        val matrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(matrix, event.values)
        deviceToWorld = matrix
        headingAccuracy = event.accuracy
        headingAt = event.timestamp
        // Refreshes at the SENSOR_DELAY_UI rate, which rebuilds the candidate strip on each event.
        refresh()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        headingAccuracy = accuracy
    }

    private class Aim(val bearing: Double, val elevation: Double, val axisBearing: Double?, val calibrated: Boolean)

    /** Rumbo verdadero y elevación de la retícula y del eje óptico, o null sin orientación. */
    private fun aim(): Aim? {
        val matrix = deviceToWorld ?: return null
        val fix = activity.lastFix
        /**
         * Without a fix the declination is 0, so the magnetic bearing is reported as true.
         */
        val declination = fix?.let { GeomagneticField(it.latitude.toFloat(), it.longitude.toFloat(), it.altitude.toFloat(), System.currentTimeMillis()).declination.toDouble() } ?: 0.0
        val axis = ValidationMath.backCameraAxisBearingElevation(matrix)
        val chars = characteristics
        /**
         * Any missing piece (intrinsics, active array, or a usable pose) returns null. aim() then
         * uses the plain back-camera axis and marks the aim uncalibrated.
         */
        val calibrated = chars?.let { c ->
            val intrinsics = c.intrinsics ?: return@let null
            val area = c.activeArray ?: return@let null
            val reported = c.poseRotation?.map(Float::toDouble)?.toDoubleArray()
            // A reported lens pose is used only if it matches a back camera. Otherwise a pose is
            // derived from the sensor orientation.
            val pose = reported?.takeIf { ValidationMath.lensPoseMatchesBackCamera(it) }
                ?: ValidationMath.backCameraPoseFromSensorOrientation(c.sensorOrientation ?: return@let null) ?: return@let null
            // The reticle sits at the preview's centre, so that point is what gets projected
            // through the intrinsics.
            val point = camera.meteringPoint(binding.preview, binding.preview.width / 2f, binding.preview.height / 2f)
            ValidationMath.calibratedAimDirection(
                point.x.toDouble(), point.y.toDouble(), area.width().toDouble(), area.height().toDouble(),
                intrinsics.map(Float::toDouble).toDoubleArray(), pose, matrix.map(Float::toDouble).toDoubleArray(),
                area.left.toDouble(), area.top.toDouble(), (camera.getZoomRatio() ?: 1f).toDouble(),
            )
        }
        /**
         * Adding the declination plus 360 and then taking mod 360 keeps the result within 0–360.
         * For example, 2° with a declination of −5° gives 357°, and 358° with +5° gives 3°.
         */
        val axisBearing = axis?.first?.let { (it + declination + 360.0) % 360.0 }
        return when {
            calibrated != null -> Aim((calibrated.bearingDegrees + declination + 360.0) % 360.0, calibrated.elevationDegrees, axisBearing, true)
            axis != null -> Aim(axisBearing!!, axis.second, axisBearing, false)
            else -> null
        }
    }

    private fun horizontalFov(): Double {
        val c = characteristics
        val focal = c?.focalLengths?.firstOrNull()
        val size = c?.physicalSize
        val fov = if (focal != null && size != null) ViewGeometry.portraitPhotoHorizontalFov(minOf(size.width, size.height).toDouble(), focal.toDouble())
        else ViewGeometry.DEFAULT_HORIZONTAL_FOV_DEGREES
        // Zoom narrows the field of view proportionally. For example, 60° at zoom 2.0 becomes 30°;
        // with no zoom ratio, the divisor is 1.
        return fov / (camera.getZoomRatio() ?: 1f)
    }

    /** Chips, candidatos y pista, con la última posición y orientación. */
    fun refresh() {
        if (!open) return
        val fix = activity.lastFix
        val aim = aim()
        binding.gpsChip.text = fix?.let { "±${it.accuracy.toDouble().fmtLength()}" } ?: activity.getString(R.string.gps_searching)
        binding.compassChip.text = aim?.let { "${it.bearing.fmt(0)}°" } ?: "—"
        binding.distanceChip.text = if (fix != null && target != null) ViewGeometry.distanceMeters(fix.latitude, fix.longitude, target.lat, target.lon).fmtLength() else "—"
        binding.candidateStrip.removeAllViews()
        if (fix != null) {
            val nearby = activity.store.nearbyAssets(fix.latitude, fix.longitude, ViewGeometry.CANDIDATE_RADIUS_METERS)
                .mapNotNull { (s, _) -> s.location?.let { ViewGeometry.Asset(s.id, it.latitude, it.longitude, s.name) } }
            // Ranking still runs without an aim: the bearing and elevation are passed as null.
            // Chips that rank outside the view are suffixed with "(fuera de vista)".
            for (c in ViewGeometry.rank(fix.latitude, fix.longitude, aim?.bearing, aim?.elevation, horizontalFov(), nearby)) {
                val chip = TextView(activity, null, 0, R.style.Widget_Catastro_CameraChip)
                chip.text = "${c.asset.label} · ${c.distanceMeters.fmtLength()}" + if (c.inView) "" else " (fuera de vista)"
                binding.candidateStrip.addView(chip)
            }
        }
        val next = nextKind(activity.typeOf(visit.assetId))
        // Once every photo kind of the asset type has been taken, the hint shows the count of
        // photos recorded instead.
        binding.hint.text = next?.let { activity.getString(R.string.capture_hint, it.name, it.description) }
            ?: activity.getString(R.string.capture_hint_record, kinds.size)
    }

    /** La siguiente foto que pide el tipo y que la visita aún no tiene. */
    private fun nextKind(type: Catalog.AssetType): Catalog.PhotoKind? = type.photos.firstOrNull { it.id !in kinds }

    private fun showCount() {
        binding.photoCount.text = "${kinds.size} fotos"
    }

    private fun shoot() {
        val fix = activity.lastFix
        val aim = aim()
        // After every kind of the type is taken, further shots are tagged "otra".
        val kind = nextKind(activity.typeOf(visit.assetId))?.id ?: "otra"
        // Compares the sensor timestamp against elapsedRealtimeNanos. For example, 5.0e9 minus
        // 4.8e9 ns gives an age of 0.2 s.
        val ageSeconds = if (headingAt > 0) (SystemClock.elapsedRealtimeNanos() - headingAt) / 1e9 else null
        val accuracy = headingAccuracy
        val file = PhotoPaths.newFile(activity.filesDir)
        // Blocks a second shot until the camera answers. Both the success and the failure
        // callbacks re-enable the button.
        binding.shutter.isEnabled = false
        camera.takePicture(file, {
            binding.shutter.isEnabled = true
            val original = downscaleJpeg(file)
            // Uses the fix, aim and accuracy frozen before takePicture, so the metadata describes
            // the moment of the shutter rather than the moment the file was saved.
            val metadata = photoMetadata(file, fix, aim, accuracy, ageSeconds, original)
            val record = JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("kind", "foto")
                .put("photoKind", kind)
                .put("assetId", visit.assetId)
                .put("assetName", visit.assetName)
                .put("sessionId", visit.id)
                .put("timestamp", System.currentTimeMillis())
                .put("photoPath", file.path)
                .put("photoMetadata", metadata)
            // The record is stored first. Then the kind list, the visit's photo list and the draft
            // are updated, so a restart resumes with this photo counted.
            activity.store.addRecord(record, pending = true)
            kinds += kind
            visit.photos.put(JSONObject().put("path", file.path).put("kind", kind))
            activity.saveDraft()
            binding.thumbnail.setImageBitmap(Thumbnails.decode(file.path, 160))
            showCount()
            binding.flash.alpha = 1f
            binding.flash.animate().alpha(0f).setDuration(200).start()
            refresh()
        }, { code, message ->
            binding.shutter.isEnabled = true
            binding.hint.text = "No se pudo tomar la foto ($code): $message"
        })
    }

    /** Lo que SessionAnalysis lee de cada foto; solo los valores conocidos. */
    private fun photoMetadata(file: File, fix: Location?, a: Aim?, headingAccuracy: Int, ageSeconds: Double?, original: String?): JSONObject =
        JSONObject().apply {
            put("file", file.name)
            put("headingSensorAccuracy", headingAccuracy)
            put("phoneHeightAboveGroundMeters", ValidationMath.DEFAULT_PHONE_HEIGHT_METERS)
            // An unknown aim is stored as uncalibrated. The bearing and elevation keys are left
            // out entirely.
            put("cameraRayCalibratedFromIntrinsics", a?.calibrated ?: false)
            original?.let { put("originalResolution", it) }
            ageSeconds?.let { put("headingSensorAgeAtShutterSeconds", it) }
            fix?.let {
                put("gpsAtShutterLatitude", it.latitude)
                put("gpsAtShutterLongitude", it.longitude)
                put("gpsAccuracyAtShutterMeters", it.accuracy.toDouble())
            }
            a?.let {
                put("cameraAimBearingTrueDegrees", it.bearing)
                put("cameraAimElevationDegrees", it.elevation)
                it.axisBearing?.let { axis -> put("cameraBearingTrueDegrees", axis) }
            }
        }

    /** Cerrar sin terminar descarta la visita; si ya tiene fotos, se pregunta antes. */
    fun requestClose() {
        // With no photos, closing discards the visit at once, without asking.
        if (kinds.isEmpty()) {
            finish()
            activity.discardVisit()
            return
        }
        MaterialAlertDialogBuilder(activity)
            .setMessage("¿Descartar la visita y sus ${kinds.size} fotos?")
            .setPositiveButton(R.string.action_discard) { _, _ -> finish(); activity.discardVisit() }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /** La cámara falló: se avisa y se cierra la captura, pasando a la ficha con lo que haya. */
    fun cameraFailed(exception: Exception) {
        Toast.makeText(activity, "La cámara falló: ${exception.message ?: exception::class.java.simpleName}", Toast.LENGTH_LONG).show()
        finish()
        activity.openVisitSheet()
    }

    /**
     * Shared by every exit path. Clearing open and activity.capture stops refresh() calls from
     * both the sensor and the GPS.
     */
    private fun finish() {
        open = false
        sensors.unregisterListener(this)
        camera.unbind()
        dialog.dismiss()
        activity.capture = null
    }
}
