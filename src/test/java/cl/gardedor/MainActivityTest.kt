package cl.gardedor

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
        val activity = AppTest.launch().get()
        assertTrue(activity.findViewById<android.view.View>(R.id.map) is MapView)
        assertEquals(activity.binding.root, activity.findViewById(R.id.root))
        assertEquals(activity.getString(R.string.sheet_no_selection_title), activity.binding.selectedTitle.text.toString())
        // the bundled catalog is loaded
        assertEquals(listOf("arbol", "senal", "otro"), activity.catalog.types.map { it.id })
    }
}
