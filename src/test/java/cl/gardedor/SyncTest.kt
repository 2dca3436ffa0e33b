/*
 * Tests the upload of confirmed visits to a CentralServer started in-process on a free local port.
 * One test goes through the menu; the others call Sync directly. queueVisit builds one outbox
 * entry: a real JPEG on disk referenced by a photo record, an asset type and a saved visit. The
 * tests then check visit state, retry counts, the sync cursor and the returned report across four
 * cases: success, no connection, a refused token and a missing photo file. The @After method stops
 * any server a test started.
 */
package cl.gardedor

import android.graphics.Bitmap
import android.text.InputType
import androidx.appcompat.app.AlertDialog
import central.CentralServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SyncTest {
    private val token = "token-del-telefono"
    /**
     * Kept so that stop() can shut the server down after each test, including a failed one.
     */
    private var server: CentralServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    /**
     * start(0) lets the server pick a free port, which the tests read back as central.port.
     */
    private fun central(catalog: File? = null) = CentralServer(token, catalog).start(0).also { server = it }

    /** A confirmed visit of [assetId] (a location and one photo) in the outbox. */
    private fun queueVisit(store: RecordStore, assetId: String, visitId: String): String {
        // The photo is a real JPEG file because the upload reads it from disk.
        // aPhotoNoLongerOnThePhoneFailsOnlyItsVisit deletes it to trigger the missing-file error.
        val photo = PhotoPaths.newFile(RuntimeEnvironment.getApplication().filesDir)
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, photo.outputStream())
        AppTest.seedAsset(store, assetId, "Peumo $assetId", -33.4594, -70.5863)
        store.addRecord(JSONObject().put("assetId", assetId).put("assetName", "Peumo $assetId").put("sessionId", visitId)
            .put("timestamp", 1_700_000_100_000L).put("kind", "foto").put("photoKind", "general").put("photoPath", photo.path))
        store.setAssetType(assetId, "arbol")
        store.saveVisit(visitId, assetId, JSONObject().put("tipo", "arbol").put("confirmacion", "si").put("reporta", true)
            .put("observacion", "rama quebrada").put("timestamp", 1_700_000_200_000L))
        return photo.path
    }

    /**
     * Builds a store without launching the activity and attaches a SessionAnalysis to it, so Sync
     * can be driven directly.
     */
    private fun plainStore() = RecordStore(RuntimeEnvironment.getApplication()).also { SessionAnalysis(it) { 1.4 } }

    /**
     * Runs a Sync synchronously and returns its report, with the catalog file kept under filesDir.
     */
    private fun sync(store: RecordStore, api: CentralApi) =
        Sync(store, api, 1, "test", File(RuntimeEnvironment.getApplication().filesDir, Catalog.FILE)).run()


    @Test
    fun syncFromTheMenuUploadsTheVisitAndAppliesTheAnalysisAndTheNewCatalog() {
        val newer = File.createTempFile("catalogo", ".json")
        // Copies the bundled catalog with its version raised to 2, so the central offers a newer
        // catalog and the app is expected to adopt it.
        newer.writeText(JSONObject(RuntimeEnvironment.getApplication().assets.open(Catalog.FILE).bufferedReader().readText()).put("version", 2).toString())
        val central = central(newer)
        val activity = AppTest.launch().get()
        val photo = queueVisit(activity.store, "a1", "v1")

        AppTest.menu(activity, "Sincronizar con la central")
        // Syncing before any server address is set only shows this toast.
        assertEquals("Falta la dirección del servidor central (menú: Servidor central)", ShadowToast.getTextOfLatestToast())
        AppTest.menu(activity, "Servidor central…")
        val fields = AppTest.edits()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, fields[0].inputType)
        fields[0].setText("http://localhost:${central.port}")
        fields[1].setText(token)
        AppTest.clickPositive()

        // Remembers the newest dialog, so waitForDialog can tell the sync report apart from the
        // settings dialog just closed.
        val before = ShadowDialog.getLatestDialog()
        AppTest.menu(activity, "Sincronizar con la central")
        val report = waitForDialog(before)
        val text = (report as AlertDialog).findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        // The report gives the sent and failed counts, then one line per analysed asset with its
        // condition and missing photo kinds.
        assertEquals("Visitas enviadas: 1 · con error: 0\n✦ Peumo a1 · estado malo · falta foto de tronco, hoja", text)

        val store = activity.store
        assertEquals(RecordStore.STATE_SENT, store.visitOf("v1")!!.state)
        assertTrue(store.outbox().isEmpty())
        assertNotNull(central.photo(PhotoPaths.key(photo)))
        assertEquals("por_revisar", store.centralOf("a1")!!.getString("revision"))
        assertEquals("malo", store.attributesOf("a1")!!.getString("condition"))
        assertEquals("rama quebrada", store.analysisOf("v1")!!.getJSONObject("resultado").getJSONArray("hallazgos").getJSONObject(0).getString("detalle"))
        // After a successful run the sync cursor is expected to read 2.
        assertEquals(2L, store.syncCursor)
        assertEquals(2, activity.catalog.version)
        assertEquals("Datos del servidor · por revisar", activity.run { select("a1"); binding.selectedStatus.text.toString() })
    }

    /**
     * Polls up to 200 times, idling the main looper and then sleeping 50 ms, so the wait is capped
     * near 10 s. It returns the first showing dialog that differs from before and fails with "no
     * report" otherwise.
     */
    private fun waitForDialog(before: android.app.Dialog): android.app.Dialog {
        repeat(200) {
            AppTest.idle()
            val now = ShadowDialog.getLatestDialog()
            if (now !== before && now.isShowing) return now
            Thread.sleep(50)
        }
        error("no report")
    }

    @Test
    fun withoutConnectionTheVisitStaysPending() {
        val store = plainStore()
        queueVisit(store, "a1", "v1")
        // Binds a ServerSocket to a free port and closes it at once, which leaves a port with
        // nothing listening.
        val closed = ServerSocket(0).use { it.localPort }
        val report = sync(store, CentralApi("http://localhost:$closed", token, 2_000))
        assertEquals(0, report.sent)
        assertTrue(report.error!!.startsWith("Sin conexión con el servidor"))
        val visit = store.visitOf("v1")!!
        assertEquals(RecordStore.STATE_PENDING, visit.state)
        // A failed attempt counts one try, and the visit stays pending with the retry status text.
        assertEquals(1, visit.tries)
        assertEquals("Sin enviar: se reintentará", AssetSheetText.status(null, visit.state, visit.tries > 0))
    }

    @Test
    fun aRefusedTokenStopsTheRun() {
        val central = central()
        val store = plainStore()
        queueVisit(store, "a1", "v1")
        queueVisit(store, "a2", "v2")
        // The token "otro" differs from the one the server was started with.
        val report = sync(store, CentralApi("http://localhost:${central.port}", "otro"))
        assertEquals("El token del teléfono no es válido o fue revocado", report.error)
        // Only the first visit was tried and the cursor stayed at 0, so the run stops at the first
        // refusal.
        assertEquals(1, store.visitOf("v1")!!.tries)
        assertEquals(0, store.visitOf("v2")!!.tries)
        assertEquals(0L, store.syncCursor)
    }

    @Test
    fun aPhotoNoLongerOnThePhoneFailsOnlyItsVisit() {
        val central = central()
        val store = plainStore()
        // Deletes v1's photo after queueing, so only v1 can fail.
        File(queueVisit(store, "a1", "v1")).delete()
        queueVisit(store, "a2", "v2")
        val report = sync(store, CentralApi("http://localhost:${central.port}", token))
        assertEquals(1, report.sent)
        assertEquals(1, report.failed)
        assertTrue(report.error!!, report.error!!.endsWith("ya no está en el teléfono"))
        assertEquals(RecordStore.STATE_PENDING, store.visitOf("v1")!!.state)
        assertEquals(RecordStore.STATE_SENT, store.visitOf("v2")!!.state)
        // Only the visit that was sent comes back with an analysis.
        assertEquals(listOf("v2"), report.analyses.map { it.getString("visitaId") })
    }
}
