/*
 * Drives MainActivity under Robolectric as a user would. launch builds and shows the activity, fix
 * and sendFix feed GPS readings through the shadow LocationManager, and seedAsset writes a
 * location record straight into the RecordStore. menu, edits, clickPositive and pickItem act on
 * the latest popup or dialog. Each helper that can post work ends with idle, so callbacks have run
 * before the test asserts. The shared clock gives successive fixes strictly increasing times.
 */
package cl.gardedor

import android.Manifest
import android.app.Dialog
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import java.util.concurrent.TimeUnit

/** Starting the app as its users do, and the few moves the tests make on it. */
object AppTest {
    /**
     * Lives in the object, so it keeps growing across tests in the same process. Each fix adds
     * 1500 first: the first fix is at 2500 ms, the next at 4000 ms.
     */
    private var clock = 1_000L

    fun launch(grant: Boolean = true): ActivityController<MainActivity> {
        // Permissions are granted before create, so the activity sees them from its first
        // lifecycle step.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        // Create is split from the rest so the map can be set up once views exist but before start
        // and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        // no tile downloads in tests
        controller.get().binding.map.setUseDataConnection(false)
        // postCreate gets null, meaning no saved state. visible attaches the window so views
        // accept clicks.
        controller.start().postCreate(null).resume().visible()
        idle()
        return controller
    }

    /**
     * Advances the main looper's clock by one second and runs every task due by then, including
     * short delayed posts.
     */
    fun idle() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

    fun fix(lat: Double, lon: Double, accuracy: Float = 3f) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        this.accuracy = accuracy
        clock += 1_500
        time = clock
        elapsedRealtimeNanos = clock * 1_000_000
    }

    fun sendFix(activity: MainActivity, location: Location) {
        // Sets the system time to the reading's time so that the current time and the fix
        // timestamp agree.
        SystemClock.setCurrentTimeMillis(location.time)
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
    }

    /** A confirmed asset with one GPS session of [n] readings around (lat, lon). */
    fun seedAsset(store: RecordStore, id: String, name: String, lat: Double, lon: Double, n: Int = 3, accuracy: Double = 2.0) {
        // Readings step latitude by 1e-6 each, with timestamps 100, 101 and so on. With n = 3 the
        // latitudes are lat, lat+1e-6 and lat+2e-6, whose mean is lat+1e-6.
        val samples = JSONArray((0 until n).map {
            JSONObject().put("latitude", lat + it * 1e-6).put("longitude", lon).put("accuracyMeters", accuracy).put("timestamp", 100L + it)
        })
        // The record id is "$id-u" and the session id is "$id-s1". Other records use that session
        // id to join the same GPS session.
        store.addRecord(JSONObject().put("id", "$id-u").put("kind", "ubicacion").put("assetId", id).put("assetName", name)
            .put("sessionId", "$id-s1").put("timestamp", 1_700_000_000_000L).put("latitude", lat).put("longitude", lon).put("samples", samples))
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Picks an entry of the btnMore menu by its label. */
    fun menu(activity: MainActivity, label: String) {
        activity.binding.btnMore.performClick()
        // Reads the popup that the click just opened. first throws if no item has the given title.
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == label }
        // Invokes the listener directly, as the menu would on a tap.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }

    /** The views of a type under [view], in layout order. */
    inline fun <reified T : View> viewsOf(view: View): List<T> = tree(view).filterIsInstance<T>()

    /**
     * Depth-first, parent before children, so the list follows layout order.
     */
    fun tree(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { tree(view.getChildAt(it)) } else emptyList()

    /** The text fields of the latest dialog. */
    fun edits(): List<EditText> = viewsOf(latestDialog().window!!.decorView)

    fun clickPositive() {
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun pickItem(position: Int) {
        val list: ListView = (latestDialog() as AlertDialog).listView
        // Builds a fresh row view from the adapter and passes the position as the id too.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle()
    }
}
