/*
 * Listens to raw GNSS measurements for a fixed number of seconds and then writes per-signal
 * averages to the log. run() logs the chipset capabilities, then posts registration to the main
 * looper and posts a delayed teardown. Between those two steps the callback runs on a single
 * background thread and adds each measurement to counters keyed by constellation and band. The
 * teardown unregisters, prints the totals under the same lock, and shuts the executor down.
 * constellationName and bandName only build the map keys.
 */
package cl.gardedor

import android.annotation.SuppressLint
import android.content.Context
import android.location.GnssCapabilities
import android.location.GnssMeasurement
import android.location.GnssMeasurementRequest
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * Instrumentación por CONSOLA.
 * Escucha las mediciones GNSS en bruto durante [seconds] y vuelca un resumen
 * por constelación/banda a la consola existente, p. ej.:
 *   "GNSS GPS L1: ... · fase válida (ADR) X % · saltos de ciclo N".
 * Solo lectura.
 */
class GnssRawProbe(
    private val context: Context,
    private val log: (String) -> Unit,
) {

    /**
     * Counters for one "constellation band" key. count is incremented before anything else for a
     * new entry, so every stored entry has count ≥ 1 and the report's divisions never divide by
     * zero.
     */
    private class SignalStats {
        var count = 0
        var cn0Sum = 0.0
        var adrValid = 0      // fase acumulada válida (bit VALID)
        var adrCycleSlip = 0  // salto de ciclo detectado (bit CYCLE_SLIP)
        var codeLock = 0      // seguimiento de código fijado
    }

    @SuppressLint("MissingPermission") // el caller asegura el permiso de ubicación
    fun run(seconds: Int = 60) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val main = Handler(Looper.getMainLooper())
        val executor = Executors.newSingleThreadExecutor()
        // Sorted keys make the report alphabetical, for example "BeiDou B1I" before "GPS L1". The
        // map is also the lock shared by the executor thread and the main thread.
        val stats = sortedMapOf<String, SignalStats>()
        var epochs = 0
        var fullBiasPresent = 0   // épocas con el sesgo de reloj completo
        // Each epoch overwrites this value, so the report shows only the latest count. It shows -1
        // if no epoch ever arrived.
        var discontinuities = -1

        val caps = lm.gnssCapabilities
        // The tri-state capability query exists only from API 34; on older devices the ADR part of
        // the line is simply left out.
        val adrLabel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            " · ADR " + when (caps.hasAccumulatedDeltaRange()) {
                GnssCapabilities.CAPABILITY_SUPPORTED -> "soportado"
                GnssCapabilities.CAPABILITY_UNSUPPORTED -> "no soportado"
                else -> "desconocido"
            }
        } else ""
        log("GNSS modelo " + (lm.gnssHardwareModelName ?: "desconocido") +
            " · mediciones " + caps.hasMeasurements() +
            adrLabel +
            " · info de antena " + caps.hasAntennaInfo())

        val callback = object : GnssMeasurementsEvent.Callback() {
            override fun onGnssMeasurementsReceived(event: GnssMeasurementsEvent) {
                // Events arrive on the executor thread while the report is built on the main
                // thread, so every read and write of the counters goes through this lock.
                synchronized(stats) {
                    epochs++
                    if (event.clock.hasFullBiasNanos()) fullBiasPresent++
                    discontinuities = event.clock.hardwareClockDiscontinuityCount
                    for (m in event.measurements) {
                        // A measurement without a carrier frequency goes under a key such as "GPS
                        // ?" instead of being dropped.
                        val band =
                            if (m.hasCarrierFrequencyHz()) {
                                bandName(m.constellationType, m.carrierFrequencyHz)
                            } else "?"
                        val key = constellationName(m.constellationType) + " " + band
                        val st = stats.getOrPut(key) { SignalStats() }
                        st.count++
                        st.cn0Sum += m.cn0DbHz
                        // The ADR state is a bit mask. VALID and CYCLE_SLIP are tested
                        // independently, so a single measurement can increase both counters.
                        if (m.accumulatedDeltaRangeState and
                            GnssMeasurement.ADR_STATE_VALID != 0
                        ) st.adrValid++
                        if (m.accumulatedDeltaRangeState and
                            GnssMeasurement.ADR_STATE_CYCLE_SLIP != 0
                        ) st.adrCycleSlip++
                        // TOW decodificado (0x8) o TOW conocido (0x4000)
                        if (m.state and (GnssMeasurement.STATE_TOW_DECODED or
                                GnssMeasurement.STATE_TOW_KNOWN) != 0
                        ) st.codeLock++
                    }
                }
            }

            // Status codes not listed below are logged as their raw number.
            override fun onStatusChanged(status: Int) {
                log(
                    "GNSS estado de mediciones: " + when (status) {
                        GnssMeasurementsEvent.Callback.STATUS_READY -> "listo"
                        GnssMeasurementsEvent.Callback.STATUS_NOT_SUPPORTED -> "no soportado"
                        GnssMeasurementsEvent.Callback.STATUS_LOCATION_DISABLED ->
                            "ubicación desactivada"
                        GnssMeasurementsEvent.Callback.STATUS_NOT_ALLOWED -> "no permitido"
                        else -> status.toString()
                    },
                )
            }
        }

        // Mantiene activo el motor GNSS mientras dura la prueba.
        val keepAlive = LocationListener {}

        // requestLocationUpdates without an explicit Looper needs one on the calling thread, which
        // the main looper provides. This is posted before the delayed teardown on the same
        // handler, so registration runs first.
        main.post {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, keepAlive)
            // GnssMeasurementRequest with full tracking requires API 31; older releases fall back
            // to the executor-only overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Solicita seguimiento completo de las mediciones.
                lm.registerGnssMeasurementsCallback(
                    GnssMeasurementRequest.Builder().setFullTracking(true).build(),
                    executor, callback,
                )
            } else {
                @Suppress("DEPRECATION")
                lm.registerGnssMeasurementsCallback(executor, callback)
            }
            log("GNSS escuchando mediciones en bruto durante " + seconds + " s…")
        }

        // With the default of 60 the teardown runs after 60000 ms. Unregistering first stops new
        // events, and any event already queued waits on the lock until the report is done.
        main.postDelayed({
            lm.unregisterGnssMeasurementsCallback(callback)
            lm.removeUpdates(keepAlive)
            synchronized(stats) {
                log("GNSS " + epochs + " épocas · reloj con sesgo completo en " +
                    fullBiasPresent + " · discontinuidades del reloj " + discontinuities)
                for ((key, st) in stats) {
                    // The mean C/N0 is rounded, so 250.6 over 7 gives 35.8, which becomes 36. The
                    // percentages use integer division and truncate, so 7 of 9 gives 700 / 9 = 77
                    // %.
                    val cn0 = (st.cn0Sum / st.count).roundToInt()
                    val code = st.codeLock * 100 / st.count
                    log("GNSS " + key + ": " + st.count +
                        " mediciones · C/N0 medio " + cn0 + " dB-Hz" +
                        " · código fijado " + code + " %" +
                        " · fase válida (ADR) " + st.adrValid * 100 / st.count + " %" +
                        " · saltos de ciclo " + st.adrCycleSlip)
                }
                log("GNSS prueba terminada")
            }
            // shutdown lets queued callbacks finish and then ends the thread. It accepts no new
            // tasks.
            executor.shutdown()
        }, seconds * 1000L)
    }

    /**
     * Unlisted types keep their number in the label, for example "Otra(0)".
     */
    private fun constellationName(type: Int): String = when (type) {
        GnssStatus.CONSTELLATION_GPS -> "GPS"
        GnssStatus.CONSTELLATION_GLONASS -> "GLONASS"
        GnssStatus.CONSTELLATION_BEIDOU -> "BeiDou"
        GnssStatus.CONSTELLATION_GALILEO -> "Galileo"
        GnssStatus.CONSTELLATION_QZSS -> "QZSS"
        GnssStatus.CONSTELLATION_SBAS -> "SBAS"
        GnssStatus.CONSTELLATION_IRNSS -> "NavIC"
        else -> "Otra(" + type + ")"
    }

    /**
     * The first matching range wins, and the ranges do not overlap. For example, 1575.42 MHz gives
     * "L1" for GPS and "E1" for Galileo, 1561.098 MHz gives "B1I" for any constellation, 1176.45
     * MHz gives "E5a" for Galileo, and 1227.6 MHz falls through to "1228 MHz".
     */
    private fun bandName(constellation: Int, hz: Float): String {
        val mhz = hz / 1e6
        return when {
            mhz in 1559.0..1563.0 -> "B1I"
            mhz in 1570.0..1580.0 -> when (constellation) {
                GnssStatus.CONSTELLATION_BEIDOU -> "B1C"
                GnssStatus.CONSTELLATION_GALILEO -> "E1"
                else -> "L1"
            }
            mhz in 1590.0..1610.0 -> "L1 (FDMA)"
            mhz in 1170.0..1180.0 -> when (constellation) {
                GnssStatus.CONSTELLATION_BEIDOU -> "B2a"
                GnssStatus.CONSTELLATION_GALILEO -> "E5a"
                else -> "L5"
            }
            else -> mhz.roundToInt().toString() + " MHz"
        }
    }
}
