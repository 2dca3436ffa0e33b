/*
 * Walks the field visit flow through its chain of dialogs. A new asset goes from type pick to GPS
 * sampling sheet, capture dialog and visit sheet. The other tests cover a revisit of a seeded
 * asset, remeasuring without the camera, discarding, the close confirmation, cancelling the
 * sampling, a camera failure, and resuming a draft after a restart. The helpers bind each view
 * binding to the newest showing dialog that contains a given id, so every step acts on the dialog
 * on top. The tests check both the UI text and what the store keeps: outbox, records, pending
 * visit and the active draft id.
 */
package cl.gardedor

import android.hardware.Sensor
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cl.gardedor.databinding.SheetSamplingBinding
import cl.gardedor.databinding.SheetVisitBinding
import cl.gardedor.databinding.ViewCaptureBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisitFlowTest {
    private val lat = -33.4594
    private val lon = -70.5863

    /**
     * Skips dialogs that are hidden or lack the id, takes the last one shown, and returns the root
     * of its view tree.
     */
    private fun dialogWith(id: Int): View = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(id) != null }
        .findViewById<View>(id).rootView

    private fun capture() = ViewCaptureBinding.bind(dialogWith(R.id.captureRoot).findViewById(R.id.captureRoot))

    /**
     * Binds from the grandparent of compareRow, the visit sheet's root view.
     */
    private fun visitSheet() = SheetVisitBinding.bind(dialogWith(R.id.sameToggle).findViewById<View>(R.id.compareRow).parent.parent as View)

    /** Sends the fixes the sampling sheet asks for. */
    private fun sample(activity: MainActivity) {
        val sheet = SheetSamplingBinding.bind(dialogWith(R.id.progress).findViewById<View>(R.id.progress).parent as View)
        // Fix i is at lat + i × 2e-6 with 3 m accuracy, so the mean is lat + (SAMPLES − 1) × 1e-6,
        // for example lat + 9e-6 with ten samples.
        repeat(MainActivity.SAMPLES) { i -> AppTest.sendFix(activity, AppTest.fix(lat + i * 2e-6, lon, 3f)) }
        assertEquals("${MainActivity.SAMPLES} / ${MainActivity.SAMPLES}", sheet.count.text.toString())
        assertTrue(sheet.detail.text.contains("punto estable"))
    }

    private fun shoot(activity: MainActivity) {
        capture().shutter.performClick()
        // Runs the work posted by the shutter click before the test reads the capture dialog.
        AppTest.idle()
    }

    private fun register(activity: MainActivity) {
        activity.binding.fabRegister.performClick()
        AppTest.idle()
        // Item 0 of the type list is the tree type, whose hints and "arbol" value are checked
        // later.
        AppTest.pickItem(0) // Árbol
        sample(activity)
    }

    @Test
    fun registerSamplesPhotographsAndSavesTheVisitToTheOutbox() {
        val activity = AppTest.launch().get()
        register(activity)
        val cap = capture()
        // A newly registered asset gets the default name "Activo 1".
        assertEquals("Activo 1", cap.assetName.text.toString())
        assertEquals(activity.getString(R.string.capture_hint, "general", "el árbol completo, de la base a la copa"), cap.hint.text.toString())
        // The GPS chip shows the last sample's 3 m accuracy.
        assertEquals("±3,0 m", cap.gpsChip.text.toString())
        assertEquals("1,0×", cap.zoomChip.text.toString())
        shoot(activity)
        shoot(activity)
        assertEquals("2 fotos", cap.photoCount.text.toString())
        assertNotNull(cap.thumbnail.drawable)
        // After two photos the hint has moved on to a leaf photo.
        assertTrue(cap.hint.text.contains("hoja"))
        cap.btnDone.performClick()
        AppTest.idle()

        val sheet = visitSheet()
        assertEquals("Activo 1", sheet.title.text.toString())
        assertEquals("2 fotos · ubicación medida", sheet.subtitle.text.toString())
        assertEquals(View.GONE, sheet.warning.visibility)
        // A first visit has no earlier state, so the before column and the same-asset toggle stay
        // hidden.
        assertEquals(View.GONE, sheet.beforeColumn.visibility)
        assertEquals(View.GONE, sheet.sameToggle.visibility)
        sheet.observation.setText("corteza dañada")
        sheet.report.isChecked = true
        sheet.btnSave.performClick()
        AppTest.idle()

        val store = activity.store
        val outbox = store.outbox().single()
        assertEquals("corteza dañada", outbox.json.getString("observacion"))
        assertTrue(outbox.json.getBoolean("reporta"))
        assertEquals("arbol", outbox.json.getString("tipo"))
        val summary = store.assetSummary(outbox.assetId)!!
        assertEquals("Activo 1", summary.name)
        assertEquals(2, summary.photoCount)
        // Matches the sampled mean lat + 9e-6, within 1e-5.
        assertEquals(lat + 9e-6, summary.location!!.latitude, 1e-5)
        // Saving the visit clears the pending visit for the asset.
        assertNull(store.pendingVisit(outbox.assetId))
        assertEquals(3, store.visitRows(outbox.visitId).size)
        // the photos are downscaled JPEGs of at most 2048 px
        val photo = store.assetPhotoPaths(outbox.assetId).first()
        // Decodes only the image bounds, which is enough to read the stored size without loading
        // pixels.
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeFile(photo, bounds)
        assertEquals(2048, maxOf(bounds.outWidth, bounds.outHeight))
        // the asset is selected and on the map; the draft is cleared
        assertEquals("Activo 1", activity.binding.selectedTitle.text.toString())
        // The third FolderOverlay is the asset layer, which must now hold the new asset's marker.
        assertTrue(activity.binding.map.overlays.filterIsInstance<org.osmdroid.views.overlay.FolderOverlay>()[2].items.isNotEmpty())
        // The active draft id is cleared once the visit is saved.
        assertNull(store.load()!!.activeId)
    }

    @Test
    fun eachPhotoRecordCarriesWhatSessionAnalysisReads() {
        val activity = AppTest.launch().get()
        AppTest.seedAsset(activity.store, "a1", "Peumo", lat, lon)
        // The fix lies 5e-5 degrees, about 5.6 m, south of the asset, with 2.5 m accuracy, values
        // the photo metadata must copy.
        AppTest.sendFix(activity, AppTest.fix(lat - 5e-5, lon, 2.5f))
        val sensors = shadowOf(activity.getSystemService(android.hardware.SensorManager::class.java))
        val rotation = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // The rotation sensor is added before the capture opens, so the capture can find it when
        // it starts.
        sensors.addSensor(rotation)
        // withCapture = true opens the camera directly, without a sampling sheet.
        activity.startVisit("a1", withCapture = true)
        AppTest.idle()
        // level, the top of the phone up, the back camera facing north: device -Z points north
        val event = org.robolectric.shadows.SensorEventBuilder.newBuilder()
            .setSensor(rotation)
            .setValues(floatArrayOf(0.70710677f, 0f, 0f, 0.70710677f)).setTimestamp(android.os.SystemClock.elapsedRealtimeNanos())
            .setAccuracy(android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build()
        // Sent after the capture has opened, so a listener is registered to receive it.
        sensors.sendSensorEventToListeners(event)
        val cap = capture()
        assertTrue(cap.candidateStrip.childCount >= 1)
        assertTrue((cap.candidateStrip.getChildAt(0) as TextView).text.startsWith("Peumo"))
        // a candidate is shown only: the visit stays with its asset
        assertFalse(cap.candidateStrip.getChildAt(0).hasOnClickListeners())
        // the cells searched across the equator are those the assets beyond it are kept in
        AppTest.seedAsset(activity.store, "e1", "Ceibo", -5e-5, -78.5)
        // The query point at +5e-5 and the asset at -5e-5 straddle the equator, 1e-4 degrees
        // (about 11 m) apart, within the 25 m radius.
        assertEquals(listOf("e1"), activity.store.nearbyAssets(5e-5, -78.5, 25.0).map { it.first.id })
        shoot(activity)
        val row = activity.store.assetRows("a1").last()
        assertEquals("foto", row.getString("kind"))
        assertEquals("general", row.getString("photoKind"))
        val meta = row.getJSONObject("photoMetadata")
        assertEquals(File(row.getString("photoPath")).name, meta.getString("file"))
        // The position at the shutter is the last fix, not the seeded asset position.
        assertEquals(lat - 5e-5, meta.getDouble("gpsAtShutterLatitude"), 1e-9)
        assertEquals(lon, meta.getDouble("gpsAtShutterLongitude"), 1e-9)
        assertEquals(2.5, meta.getDouble("gpsAccuracyAtShutterMeters"), 1e-6)
        assertEquals(android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_HIGH, meta.getInt("headingSensorAccuracy"))
        // The event was stamped with elapsedRealtimeNanos just before the photo, so its age must
        // be under a second.
        assertTrue(meta.getDouble("headingSensorAgeAtShutterSeconds") < 1.0)
        assertTrue(meta.getBoolean("cameraRayCalibratedFromIntrinsics"))
        // With no height entered, the photo record carries the default phone height exactly.
        assertEquals(ValidationMath.DEFAULT_PHONE_HEIGHT_METERS, meta.getDouble("phoneHeightAboveGroundMeters"), 0.0)
        // the session layer draws the photo's ray
        activity.select("a1")
        // Selecting the asset fills overlay 1, the session layer, which must draw a Polyline for
        // the photo's ray.
        assertTrue((activity.binding.map.overlays[1] as org.osmdroid.views.overlay.FolderOverlay).items.any { it is org.osmdroid.views.overlay.Polyline })
        // north plus the declination at the fix, level
        val declination = android.hardware.GeomagneticField(lat.toFloat(), lon.toFloat(), 0f, System.currentTimeMillis()).declination.toDouble()
        assertEquals(0.0, ValidationMath.bearingDifferenceDegrees(meta.getDouble("cameraAimBearingTrueDegrees"), declination), 0.5)
        assertEquals(0.0, meta.getDouble("cameraAimElevationDegrees"), 0.5)
        assertEquals(0.0, ValidationMath.bearingDifferenceDegrees(meta.getDouble("cameraBearingTrueDegrees"), declination), 0.5)
    }

    @Test
    fun revisitComparesBeforeAndNowAndKeepsTheConfirmation() {
        val activity = AppTest.launch().get()
        AppTest.seedAsset(activity.store, "a1", "Peumo", lat, lon)
        AppTest.sendFix(activity, AppTest.fix(lat, lon))
        activity.select("a1")
        // Tapping the selection panel opens the asset sheet, whose visit button starts the
        // revisit.
        activity.binding.panelContent.performClick()
        AppTest.idle()
        dialogWith(R.id.btnVisit).findViewById<View>(R.id.btnVisit).performClick()
        AppTest.idle()
        // The revisit opens the capture directly, so no fixes are sampled.
        shoot(activity)
        capture().btnDone.performClick()
        AppTest.idle()
        val sheet = visitSheet()
        assertEquals(View.VISIBLE, sheet.beforeColumn.visibility)
        assertEquals(View.VISIBLE, sheet.sameToggle.visibility)
        // With no sampling, the subtitle says "sin ubicación nueva" and the warning is shown.
        assertEquals("1 fotos · sin ubicación nueva", sheet.subtitle.text.toString())
        assertEquals(View.VISIBLE, sheet.warning.visibility)
        sheet.sameUnsure.performClick()
        sheet.btnSave.performClick()
        AppTest.idle()
        val visit = activity.store.visitsOf("a1").single()
        assertEquals("no_seguro", visit.json.getString("confirmacion"))
        // The report switch was left untouched, so reporta is stored as false.
        assertFalse(visit.json.getBoolean("reporta"))
        // The seeded session plus this revisit make two sessions, and the seeded one had no
        // photos.
        assertEquals(2, activity.store.sessionCount("a1"))
        assertEquals(1, activity.store.assetSummary("a1")!!.photoCount)
    }

    @Test
    fun remeasureSamplesAgainWithoutTheCamera() {
        val activity = AppTest.launch().get()
        AppTest.seedAsset(activity.store, "a1", "Peumo", lat + 1e-4, lon)
        // withCapture = false goes to sampling and then straight to the visit sheet, with no
        // photos.
        activity.startVisit("a1", withCapture = false)
        AppTest.idle()
        sample(activity)
        val sheet = visitSheet()
        assertEquals("0 fotos · ubicación medida", sheet.subtitle.text.toString())
        assertEquals("Visita sin fotos", sheet.warning.text.toString())
        sheet.btnSave.performClick()
        AppTest.idle()
        assertEquals(2, activity.store.sessionCount("a1"))
        // the location is the mean of both sessions' means
        assertEquals(lat + 5e-5 + 4.5e-6, activity.store.assetSummary("a1")!!.location!!.latitude, 1e-6)
    }

    @Test
    fun discardRemovesTheVisitAndItsPhotoFiles() {
        val activity = AppTest.launch().get()
        register(activity)
        shoot(activity)
        val assetId = activity.visit!!.assetId
        // The pending visit lists the photo file taken so far, which discarding must delete.
        val photo = activity.store.pendingVisit(assetId)!!.photos.single()
        assertTrue(File(photo).isFile)
        capture().btnDone.performClick()
        AppTest.idle()
        visitSheet().btnDiscard.performClick()
        AppTest.idle()
        assertFalse(File(photo).exists())
        assertNull(activity.store.pendingVisit(assetId))
        // The asset had only this visit, so discarding removes the asset itself, its records and
        // its attributes.
        assertNull(activity.store.assetSummary(assetId))
        assertEquals(0L, activity.store.recordCount())
        assertNull(activity.store.attributesOf(assetId))
    }

    @Test
    fun closingACaptureWithPhotosAsksFirst() {
        val activity = AppTest.launch().get()
        register(activity)
        shoot(activity)
        capture().btnClose.performClick()
        AppTest.idle()
        val ask = AppTest.latestDialog() as AlertDialog
        // Answering no keeps the capture open with its photo.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppTest.idle()
        assertNotNull(activity.capture)
        // system back goes the same way
        ShadowDialog.getShownDialogs().filterIsInstance<CaptureDialog>().last().onBackPressed()
        AppTest.idle()
        AppTest.clickPositive()
        assertNull(activity.capture)
        assertNull(activity.visit)
        assertEquals(0L, activity.store.recordCount())
    }

    @Test
    fun cancellingTheSamplingAbandonsTheNewAsset() {
        val activity = AppTest.launch().get()
        activity.binding.fabRegister.performClick()
        AppTest.idle()
        // Any type leads to the sampling sheet; cancelling there must leave no visit, record or
        // asset.
        AppTest.pickItem(1)
        SheetSamplingBinding.bind(dialogWith(R.id.progress).findViewById<View>(R.id.progress).parent as View).btnCancel.performClick()
        AppTest.idle()
        assertNull(activity.visit)
        assertEquals(0L, activity.store.recordCount())
        assertEquals(0L, activity.store.assetCount())
    }

    @Test
    fun aCameraFailureIsShownAndTheCaptureCloses() {
        val activity = AppTest.launch().get()
        register(activity)
        // Calls the capture's failure handler directly, as the camera would on an error.
        CameraFailureHandler(activity.capture!!).invoke(IllegalStateException("sin cámara"))
        AppTest.idle()
        assertEquals("La cámara falló: sin cámara", ShadowToast.getTextOfLatestToast())
        assertNull(activity.capture)
        // The capture closes, and the visit sheet still opens, showing its warning.
        assertEquals(View.VISIBLE, visitSheet().warning.visibility)
    }

    @Test
    fun anUnfinishedCaptureIsResumedAfterARestart() {
        val first = AppTest.launch()
        val activity = first.get()
        register(activity)
        shoot(activity)
        val visit = activity.visit!!
        // Destroys the first activity with one photo taken and the draft still open.
        first.pause().stop().destroy()

        val again = AppTest.launch().get()
        // the destroyed activity no longer takes fixes
        AppTest.sendFix(again, AppTest.fix(lat, lon))
        assertEquals(visit.id, again.visit!!.id)
        assertEquals(visit.assetId, again.visit!!.assetId)
        // The same visit is restored and the capture reopens with its earlier photo.
        assertEquals("1 fotos", capture().photoCount.text.toString())
        shoot(again)
        capture().btnDone.performClick()
        AppTest.idle()
        // The location measured before the restart is still counted in the subtitle.
        assertEquals("2 fotos · ubicación medida", visitSheet().subtitle.text.toString())
        visitSheet().btnSave.performClick()
        AppTest.idle()
        // The saved visit keeps the id it had before the restart, and the draft id is cleared.
        assertEquals(visit.id, again.store.outbox().single().visitId)
        assertNull(again.store.load()!!.activeId)
    }
}
