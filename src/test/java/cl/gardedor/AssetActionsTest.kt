/*
 * Exercises the asset actions of MainActivity: the asset sheet, the photos list, the reference
 * dialog, renaming, results and export, deleting, and session statistics. Each test launches the
 * app through AppTest and seeds records directly into activity.store. It then selects an asset,
 * drives buttons and dialogs, and checks the store, the views and the map overlays. Native
 * graphics mode makes Bitmap creation and JPEG compression run for real, so withPhoto leaves
 * actual image bytes on disk.
 */
package cl.gardedor

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import cl.gardedor.databinding.SheetAssetBinding
import com.google.android.material.button.MaterialButton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssetActionsTest {
    /**
     * Base coordinates that every test offsets from.
     */
    private val lat = -33.4594
    private val lon = -70.5863

    /** An asset with a GPS session and a confirmed photo on disk. */
    private fun withPhoto(activity: MainActivity): String {
        AppTest.seedAsset(activity.store, "a1", "Peumo", lat, lon)
        // Writes a 40×30 JPEG at quality 80 into a new file under filesDir. The path is returned
        // so tests can check that deletion removes it.
        val file = PhotoPaths.newFile(activity.filesDir)
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, file.outputStream())
        // The session id matches seedAsset's "a1-s1", so the photo joins that GPS session.
        activity.store.addRecord(JSONObject().put("id", "p1").put("kind", "foto").put("assetId", "a1").put("assetName", "Peumo")
            .put("sessionId", "a1-s1").put("timestamp", 1_700_000_100_000L).put("photoPath", file.path))
        activity.store.setAssetType("a1", "arbol")
        activity.select("a1")
        return file.path
    }

    private fun sheet(activity: MainActivity): SheetAssetBinding {
        activity.binding.panelContent.performClick()
        AppTest.idle()
        // Finds the sheet root two parents above the history view of the latest dialog. This
        // relies on that nesting in the sheet layout.
        return SheetAssetBinding.bind(AppTest.latestDialog().findViewById<View>(R.id.history).parent.parent as View)
    }

    @Test
    fun assetSheetShowsStatusDetailsVisitsAndHistory() {
        val activity = AppTest.launch().get()
        withPhoto(activity)
        activity.store.saveVisit("v1", "a1", JSONObject().put("timestamp", 1_700_000_200_000L).put("observacion", "rama caída").put("reporta", true))
        activity.store.markVisit("v1", RecordStore.STATE_PENDING, "sin red")
        activity.store.putAttributes("a1", activity.store.attributesOf("a1")!!.put("species", "Peumo común"))
        val sheet = sheet(activity)
        assertEquals("Peumo", sheet.name.text.toString())
        assertEquals("1 fotos", sheet.photoCount.text.toString())
        assertTrue(sheet.photo.drawable != null)
        // Expected texts pin the sheet format. The status comes from the pending mark, and the
        // type label comes from "arbol". The visit line carries the report flag and the
        // observation. The history line carries the seedAsset defaults of 3 readings at ±2,0 m.
        assertEquals("Sin enviar: se reintentará", sheet.status.text.toString())
        assertEquals("Tipo: Árbol\nEspecie: Peumo común · ficha anterior, sin validar", sheet.details.text.toString())
        assertEquals("${formatDateTime(1_700_000_200_000L)} · ⚠ reportó un problema · «rama caída»", sheet.visits.text.toString())
        assertEquals("${formatDateTime(1_700_000_100_000L)} · GPS 3 lecturas ±2,0 m", sheet.history.text.toString())
        sheet.btnClose.performClick()
        assertFalse(AppTest.latestDialog().isShowing)
    }

    @Test
    fun historyNamesTheEstimatesFlagsAndTheReferenceError() {
        val activity = AppTest.launch().get()
        AppTest.seedAsset(activity.store, "a1", "Peumo", lat, lon)
        // one photo aimed north from 10 m south: a single ray, no triangulation, an offset estimate
        activity.store.addRecord(JSONObject().put("assetId", "a1").put("sessionId", "a1-s1").put("timestamp", 1_700_000_000_500L)
            .put("photoMetadata", JSONObject().put("file", "x.jpg").put("gpsAtShutterLatitude", lat - 9e-5).put("gpsAtShutterLongitude", lon)
                .put("cameraAimBearingTrueDegrees", 0.0).put("gpsAccuracyAtShutterMeters", 3.0).put("headingSensorAgeAtShutterSeconds", 0.1)
                .put("cameraRayCalibratedFromIntrinsics", true).put("cameraAimElevationDegrees", -8.0)))
        // Written into the in-memory references map, bypassing the dialog.
        activity.store.references.put("a1", JSONObject().put("latitude", lat).put("longitude", lon).put("quality", "verified_topographic"))
        activity.select("a1")
        val history = sheet(activity).history.text.toString()
        // The seeded readings average to lat+1e-6, about 0.11 m from the reference. That matches
        // the 11 cm the line must end with.
        assertTrue(history, history.endsWith("desplazamiento no válida (una sola foto útil, brújula poco confiable) · error de referencia 11 cm"))
    }

    @Test
    fun photosListDeletesOnePhotoAndItsFile() {
        val activity = AppTest.launch().get()
        val path = withPhoto(activity)
        activity.binding.btnPhotos.performClick()
        AppTest.idle()
        AppTest.viewsOf<MaterialButton>(AppTest.latestDialog().window!!.decorView)
            .single { it.text == activity.getString(R.string.action_delete) }.performClick()
        AppTest.idle()
        assertFalse(File(path).exists())
        // File, stored paths, count and subtitle must all drop the photo together.
        assertEquals(emptyList<String>(), activity.store.assetPhotoPaths("a1"))
        assertEquals(0, activity.store.assetSummary("a1")!!.photoCount)
        assertTrue(activity.binding.selectedSubtitle.text.contains("0 fotos"))
    }

    @Test
    fun referenceFromTheMapOrTypedCoordinatesAndOutOfRangeRefused() {
        val activity = AppTest.launch().get()
        withPhoto(activity)
        // Centers the map 1e-4 degrees north of the asset. Item 0 then saves that center as an
        // approximate_map reference, checked to within 1e-5.
        activity.binding.map.controller.setCenter(GeoPoint(lat + 1e-4, lon))
        activity.binding.btnReference.performClick()
        AppTest.idle()
        AppTest.pickItem(0)
        val ref = activity.store.references.getJSONObject("a1")
        assertEquals("approximate_map", ref.getString("quality"))
        assertEquals(lat + 1e-4, ref.getDouble("latitude"), 1e-5)
        assertEquals(1, (activity.binding.map.overlays[0] as org.osmdroid.views.overlay.FolderOverlay).items.size)

        activity.binding.btnReference.performClick()
        AppTest.idle()
        AppTest.pickItem(1)
        // Latitude -95.1 lies outside -90..90, so saving is refused with a toast. The earlier
        // approximate_map reference must remain.
        AppTest.edits().single().setText("-95.1, -70.5")
        AppTest.clickPositive()
        assertEquals("Coordenadas fuera de rango", ShadowToast.getTextOfLatestToast())
        assertEquals("approximate_map", activity.store.references.getJSONObject("a1").getString("quality"))

        activity.binding.btnReference.performClick()
        AppTest.idle()
        AppTest.pickItem(1)
        AppTest.edits().single().setText("$lat, $lon")
        AppTest.clickPositive()
        // saved: a new start reads it back, and the sessions measure their error against it
        val again = RecordStore(activity).apply { SessionAnalysis(this) { 1.4 }; load() }
        assertEquals("verified_topographic", again.references.getJSONObject("a1").getString("quality"))
        // The session mean lies about 0.11 m from the typed reference, within the 0.1 tolerance of
        // 0.1.
        assertEquals(0.1, activity.analysis.sessionEvaluations("a1").single().gpsErrorMeters!!, 0.1)
    }

    @Test
    fun renameShowsEverywhereAndStaysAfterARestart() {
        val first = AppTest.launch()
        val activity = first.get()
        withPhoto(activity)
        activity.refreshMap()
        activity.binding.btnRename.performClick()
        AppTest.idle()
        // A blank name is refused and the old name is kept.
        AppTest.edits().single().setText("  ")
        AppTest.clickPositive()
        assertEquals("Peumo", activity.store.assetName("a1"))
        activity.binding.btnRename.performClick()
        AppTest.idle()
        AppTest.edits().single().setText("Peumo de la plaza")
        AppTest.clickPositive()
        assertEquals("Peumo de la plaza", activity.binding.selectedTitle.text.toString())
        // Overlay index 2 holds the asset markers, refreshed before the rename; the rename must
        // reach the marker title.
        val markers = (activity.binding.map.overlays[2] as org.osmdroid.views.overlay.FolderOverlay).items.map { (it as org.osmdroid.views.overlay.Marker).title }
        assertEquals(listOf("Peumo de la plaza"), markers)
        first.pause().stop().destroy()
        // A new launch after destroy must read the renamed asset back from storage.
        assertEquals("Peumo de la plaza", AppTest.launch().get().store.assetSummary("a1")!!.name)
    }

    @Test
    fun resultsShowTheStatisticsAndExportSharesTheGeoJson() {
        val activity = AppTest.launch().get()
        AppTest.seedAsset(activity.store, "a1", "Peumo", lat, lon)
        AppTest.seedAsset(activity.store, "a2", "Quillay", lat + 1e-3, lon)
        // The reference is 1.5e-5 north of lat, while the session mean is lat+1e-6. The gap of
        // 1.4e-5 degrees, about 1.56 m, shows as "error medio 1,6 m".
        activity.store.references.put("a1", JSONObject().put("latitude", lat + 1.5e-5).put("longitude", lon).put("quality", "approximate_map"))
        val all = activity.resultsText()
        assertTrue(all, all.startsWith("GPS: 2 de 2 sesiones válidas (100 %)\ncon referencia: 1 · error medio 1,6 m"))
        activity.select("a2")
        // With a2 selected, the statistics cover only its session, which has no reference.
        assertTrue(activity.resultsText().startsWith("GPS: 1 de 1 sesiones válidas (100 %)\ncon referencia: 0 · error medio —"))
        // an asset with no position anywhere is exported unlocated
        activity.store.addRecord(JSONObject().put("id", "a3-f").put("kind", "foto").put("assetId", "a3").put("sessionId", "a3-s1").put("timestamp", 1_700_000_000_000L))
        activity.binding.btnResults.performClick()
        AppTest.idle()
        AppTest.clickPositive()
        // Export starts a chooser that wraps an ACTION_SEND carrying a content URI from the app's
        // file provider. Reading that URI yields the GeoJSON.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("cl.gardedor.fileprovider", uri.authority)
        val geo = JSONObject(activity.contentResolver.openInputStream(uri)!!.bufferedReader().readText())
        assertEquals(3, geo.getJSONArray("features").length())
        assertTrue(geo.getJSONArray("features").getJSONObject(2).isNull("geometry"))
    }

    @Test
    fun deleteAfterConfirmationRemovesTheAssetAndItsPhotos() {
        val activity = AppTest.launch().get()
        val path = withPhoto(activity)
        activity.binding.btnDelete.performClick()
        AppTest.idle()
        AppTest.clickPositive()
        // Confirming deletes the photo file, the asset, the selection and the photo strip
        // together.
        assertFalse(File(path).exists())
        assertNull(activity.store.assetSummary("a1"))
        assertNull(activity.selectedId)
        assertEquals(activity.getString(R.string.sheet_no_selection_title), activity.binding.selectedTitle.text.toString())
        assertEquals(0, activity.binding.strip.childCount)
    }

    @Test
    fun validSessionsWithoutReferenceCountAsValid() {
        val activity = AppTest.launch().get()
        // Three assets 1e-3 degrees apart, none with a reference, must each count as a valid
        // session, giving a rate of 1.0.
        for (i in 1..3) AppTest.seedAsset(activity.store, "a$i", "A$i", lat + i * 1e-3, lon)
        val stats = activity.analysis.statsJson(activity.analysis.allSessionsLight(), null, "gps")
        assertEquals(1.0, stats.getDouble("validRate"), 0.0)
        assertEquals(3, stats.getInt("validGeometricSessions"))
        assertEquals(0, stats.getInt("sessionsWithReferenceAndValidEstimate"))
    }
}
