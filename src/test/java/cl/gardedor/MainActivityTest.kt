package cl.gardedor

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsTheMapScreen() {
        val start = AppTest.launch()
        val activity = start.get()
        assertTrue(activity.findViewById<android.view.View>(R.id.map) is MapView)
        assertEquals(activity.binding.root, activity.findViewById(R.id.root))
        assertEquals(activity.getString(R.string.sheet_no_selection_title), activity.binding.selectedTitle.text.toString())
        // the bundled catalog is loaded
        assertEquals(listOf("arbol", "senal", "otro"), activity.catalog.types.map { it.id })
        // the next start opens at the asset of the latest record, here a photo with no position of its own
        AppTest.seedAsset(activity.store, "a1", "Peumo", -33.40, -70.60)
        activity.store.addRecord(JSONObject().put("kind", "foto").put("assetId", "a1").put("sessionId", "a1-s1").put("timestamp", 1_700_000_100_000L))
        start.pause().stop().destroy()
        assertEquals(-33.40, AppTest.launch().get().binding.map.mapCenter.latitude, 1e-4)
    }
}
