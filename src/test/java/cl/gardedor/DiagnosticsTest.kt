/*
 * Drives the app's diagnostic menu entries under Robolectric and checks what they leave behind.
 * The load benchmark and the raw GNSS probe are judged by the lines they append to the store's
 * event log file. The database copy is judged by reopening the exported file with SQLite. Each
 * test launches the activity through AppTest, seeds assets or simulates GNSS events, and picks a
 * menu entry by its visible title. It then polls or idles the looper until the asynchronous work
 * has written its output, rereading the log after every wait.
 */
package cl.gardedor

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.location.GnssCapabilities
import android.location.GnssClock
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {

    /**
     * Returns an empty string while the event log file does not exist yet, so the polling loops
     * can call contains before the first line is written.
     */
    private fun log(activity: MainActivity) = activity.store.eventLogFile.takeIf { it.exists() }?.readText().orEmpty()

    @Test
    fun loadBenchmarkWritesItsResultsToTheEventLogShownInTheMenu() {
        val activity = AppTest.launch().get()
        // The twenty assets step 1e-4 degrees in latitude, so the last one is at -33.4594 + 19e-4
        // = -33.4575. The assertions below expect all twenty in one zoom-17 area ("20 marcadores")
        // and 21 records once the photo record is added.
        for (i in 0 until 20) AppTest.seedAsset(activity.store, "a$i", "A$i", -33.4594 + i * 1e-4, -70.5863)
        // the latest record is a photo, which has no position of its own
        activity.store.addRecord(JSONObject().put("kind", "foto").put("assetId", "a19").put("sessionId", "a19-s1").put("timestamp", 1_700_000_100_000L))
        AppTest.menu(activity, "Prueba de carga")
        // Runs at most 300 rounds and sleeps 100 ms only while the finish line is missing, so the
        // wait is capped near 30 s. Once the line appears, the remaining rounds pass without
        // sleeping.
        repeat(300) { if (!log(activity).contains("PRUEBA terminada")) Thread.sleep(100) }
        val lines = log(activity).lines().filter { it.contains("PRUEBA") }
        // The benchmark lines are passed as the failure message, so a mismatch shows what was
        // actually logged.
        assertTrue(lines.joinToString("\n"), lines.any { it.contains("PRUEBA 21 registros · 20 activos") })
        assertTrue(lines.any { it.contains("PRUEBA zona del mapa en zoom 17") && it.contains("20 marcadores") })
        // Requiring the finish line to be the last benchmark line means no benchmark output may be
        // written after it.
        assertTrue(lines.last().contains("PRUEBA terminada"))
        AppTest.menu(activity, "Registro de eventos")
        // Collects the text of every TextView in the newest dialog's window, to check that the
        // event log dialog shows the same finish line as the file.
        val shown = AppTest.viewsOf<android.widget.TextView>(AppTest.latestDialog().window!!.decorView).map { it.text.toString() }
        assertTrue(shown.any { it.contains("PRUEBA terminada") })
    }

    @Test
    fun gnssProbeSummarisesSimulatedMeasurementsInTheEventLog() {
        val activity = AppTest.launch().get()
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        // Reports measurement support to the shadow LocationManager before the probe is started
        // from the menu.
        locations.setGnssCapabilities(GnssCapabilities.Builder().setHasMeasurements(true).build())
        AppTest.menu(activity, "Sonda GNSS en bruto")
        // A single Galileo measurement at 1575.42 MHz, which the expected summary labels E1. With
        // C/N0 40, valid ADR and a decoded time of week, the summary expects a mean of 40 and 100
        // % for both code and phase.
        val measurement = GnssMeasurement().apply {
            constellationType = GnssStatus.CONSTELLATION_GALILEO
            carrierFrequencyHz = 1575.42e6f
            cn0DbHz = 40.0
            accumulatedDeltaRangeState = GnssMeasurement.ADR_STATE_VALID
            state = GnssMeasurement.STATE_TOW_DECODED
        }
        // The clock carries a full bias and a discontinuity count of 3. The expected line counts
        // the bias in both epochs ("en 2") and reports the count 3 as is.
        val event = GnssMeasurementsEvent.Builder().setClock(GnssClock().apply { fullBiasNanos = -1L; hardwareClockDiscontinuityCount = 3 })
            .setMeasurements(listOf(measurement)).build()
        // Two identical events must show up as 2 epochs and 2 measurements in the summary lines.
        repeat(2) { locations.simulateGnssMeasurementsEvent(event) }
        // Gives the probe's background work time first, then drains up to 60 s of main-looper
        // tasks so its summary lines are written before the log is read.
        Thread.sleep(200)
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        val lines = log(activity).lines()
        assertTrue(log(activity), lines.any { it.endsWith("GNSS 2 épocas · reloj con sesgo completo en 2 · discontinuidades del reloj 3") })
        assertTrue(lines.any { it.endsWith("GNSS Galileo E1: 2 mediciones · C/N0 medio 40 dB-Hz · código fijado 100 % · fase válida (ADR) 100 % · saltos de ciclo 0") })
        // Skips blank lines because the log can end with a line break, and requires the finish
        // line to be the last one.
        assertTrue(lines.last { it.isNotBlank() }.endsWith("GNSS prueba terminada"))
    }

    @Test
    fun databaseCopyOpensWithTheSameRecords() {
        val activity = AppTest.launch().get()
        AppTest.seedAsset(activity.store, "a1", "Peumo", -33.4594, -70.5863)
        AppTest.seedAsset(activity.store, "a2", "Quillay", -33.4595, -70.5863)
        AppTest.menu(activity, "Copia de la base de datos")
        // The started activity is a chooser, so the real send intent is read from its
        // EXTRA_INTENT. The stream URI's last path segment names the copied file under
        // cacheDir/exports.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        val copy = java.io.File(activity.cacheDir, "exports/" + uri.lastPathSegment)
        // Opens the copy read-only and expects exactly the two seeded asset ids, sorted, in its
        // records table.
        SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT asset_id FROM records ORDER BY asset_id", null).use { c ->
                assertEquals(listOf("a1", "a2"), generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList())
            }
        }
    }
}
