/*
 * Exercises the map screen: asset markers and grouping, the strip of asset cards, selection, the
 * GPS card, the layers dialog, the new-round dialog and show-on-map. started() seeds two nearby
 * assets, centres the map between them and refreshes the map. After that, the tests read overlays
 * by their position in the map's overlay list. Fixes are injected with AppTest.sendFix, and
 * dialogs are reached after AppTest.idle() has run the pending main-thread work.
 */
package cl.gardedor

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import cl.gardedor.databinding.DialogLayersBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    /**
     * Casts the overlay at a fixed index, so these tests rely on the activity's overlay order.
     * Index 2 is used as the asset layer and index 3 as the layer that gains the GPS dot.
     */
    private fun layer(activity: MainActivity, index: Int) = activity.binding.map.overlays[index] as FolderOverlay

    private fun started(): MainActivity {
        val activity = AppTest.launch().get()
        AppTest.seedAsset(activity.store, "a1", "Peumo", -33.4594, -70.5863)
        // Quillay lies 0.0006 degrees from Peumo in both latitude and longitude, about 67 m
        // north-south and 56 m east-west, so both fit around the centre set next.
        AppTest.seedAsset(activity.store, "a2", "Quillay", -33.4600, -70.5857, accuracy = 8.0)
        activity.binding.map.controller.setCenter(GeoPoint(-33.4595, -70.5862))
        // Rebuilds the markers and strip for the new centre before the tests read them.
        activity.refreshMap()
        return activity
    }

    @Test
    fun markersAndStripShowTheAssetsInView() {
        val activity = started()
        // Each item of the asset layer is expected to be a Marker titled with its asset's name.
        val markers = layer(activity, 2).items.map { it as Marker }
        assertEquals(setOf("Peumo", "Quillay"), markers.map { it.title }.toSet())
        val strip = activity.binding.strip
        assertEquals(2, strip.childCount)
        assertEquals(View.GONE, activity.binding.stripEmpty.visibility)
        // a tap on a card selects its asset
        strip.getChildAt(0).performClick()
        assertEquals(strip.getChildAt(0).findViewById<TextView>(R.id.name).text.toString(), activity.binding.selectedTitle.text.toString())
        // The subtitle counts sessions, and each seeded asset is expected to have one.
        assertTrue(activity.binding.selectedSubtitle.text.contains("1 sesiones"))
        assertEquals("Sin análisis", activity.binding.selectedStatus.text.toString())
        // a tap on a marker selects too, also under the GPS dot
        val map = activity.binding.map
        val quillay = markers.first { it.title == "Quillay" }
        // A fix at Quillay's exact position puts the GPS dot on top of its marker, so the tap
        // below checks that the marker still receives the tap.
        AppTest.sendFix(activity, AppTest.fix(quillay.position.latitude, quillay.position.longitude))
        // Draws the map once onto a bitmap of its own size, so the overlays have been drawn before
        // the marker position is turned into pixels.
        map.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(map.width, map.height, android.graphics.Bitmap.Config.ARGB_8888)))
        val at = map.projection.toPixels(quillay.position, null)
        // Sends a synthetic ACTION_UP at the marker's pixel straight to the overlay manager,
        // bypassing touch dispatch.
        map.overlayManager.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x.toFloat(), at.y.toFloat(), 0), map)
        assertEquals("Quillay", activity.binding.selectedTitle.text.toString())
    }

    @Test
    fun zoomedOutTheMapShowsCountedGroups() {
        val activity = started()
        // At zoom 12 the two assets, under 100 m apart, are expected to merge into one group
        // marker titled with the count.
        activity.binding.map.controller.setZoom(12.0)
        activity.refreshMap()
        val groups = layer(activity, 2).items.map { it as Marker }
        assertEquals(listOf("2 activos"), groups.map { it.title })
    }

    @Test
    fun emptyAreaSaysSo() {
        val activity = AppTest.launch().get()
        // No assets are seeded, so the strip shows its empty text.
        activity.refreshMap()
        assertEquals(View.VISIBLE, activity.binding.stripEmpty.visibility)
        assertEquals(activity.getString(R.string.no_assets_in_area), activity.binding.stripEmpty.text.toString())
    }

    @Test
    fun gpsFixFillsTheCardTheDotAndTheStripDistances() {
        val activity = started()
        assertEquals(activity.getString(R.string.gps_searching), activity.binding.gpsText.text.toString())
        // An accuracy of 4.5 m is expected as "±4,5 m" with a comma decimal and the fair status
        // colour.
        AppTest.sendFix(activity, AppTest.fix(-33.4594, -70.5863, accuracy = 4.5f))
        assertEquals("±4,5 m", activity.binding.gpsText.text.toString())
        assertEquals(activity.getColor(R.color.status_fair), activity.binding.gpsDot.backgroundTintList!!.defaultColor)
        assertEquals(View.GONE, activity.binding.gpsExternal.visibility)
        assertEquals(1, layer(activity, 3).items.size)
        val peumo = (0 until activity.binding.strip.childCount).map { activity.binding.strip.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.name).text == "Peumo" }
        // The fix sits on Peumo's own coordinates, so its distance is small enough to be shown in
        // centimetres.
        assertTrue(peumo.findViewById<TextView>(R.id.distance).text.endsWith("cm"))
        // an external receiver's fix is marked
        AppTest.sendFix(activity, AppTest.fix(-33.4594, -70.5863).apply { isMock = true })
        assertEquals(View.VISIBLE, activity.binding.gpsExternal.visibility)
        // my location centres the map on the fix, and its assets come back
        activity.binding.map.controller.setCenter(GeoPoint(-33.0, -70.0))
        AppTest.idle()
        assertEquals(View.VISIBLE, activity.binding.stripEmpty.visibility)
        activity.binding.btnMyLocation.performClick()
        AppTest.idle()
        assertEquals(-33.4594, activity.binding.map.mapCenter.latitude, 1e-4)
        assertEquals(2, activity.binding.strip.childCount)
    }

    @Test
    fun withoutLocationPermissionTheCardKeepsSearching() {
        // The activity starts without the location permission, so the injected fix must not reach
        // the GPS card.
        val activity = AppTest.launch(grant = false).get()
        AppTest.sendFix(activity, AppTest.fix(-33.4594, -70.5863))
        assertEquals(activity.getString(R.string.gps_searching), activity.binding.gpsText.text.toString())
    }

    @Test
    fun layerSwitchesHideAndShowTheirLayers() {
        val activity = started()
        activity.binding.btnLayers.performClick()
        AppTest.idle()
        // Binds the layers dialog's view binding from the parent of its base toggle, the binding's
        // root view.
        val layers = DialogLayersBinding.bind(AppTest.latestDialog().findViewById<View>(R.id.baseToggle)!!.parent as View)
        assertEquals(R.id.baseMap, layers.baseToggle.checkedButtonId)
        layers.switchAssets.isChecked = false
        assertFalse(layer(activity, 2).isEnabled)
        // Choosing the satellite base must replace the tile source, checked by its name.
        layers.baseSatellite.performClick()
        assertEquals("USGS National Map Sat", activity.binding.map.tileProvider.tileSource.name())
        layers.switchAssets.isChecked = true
        assertTrue(layer(activity, 2).isEnabled)
    }

    @Test
    fun newRoundShowsItsNameAndAnEmptyNameIsRefused() {
        val activity = AppTest.launch().get()
        assertEquals(View.GONE, activity.binding.roundText.visibility)
        activity.binding.btnNewSession.performClick()
        AppTest.idle()
        // Confirming with the text left empty creates no round and shows a toast instead.
        AppTest.clickPositive()
        assertNull(activity.store.activeRound())
        assertEquals("El texto no puede quedar vacío", ShadowToast.getTextOfLatestToast())
        activity.binding.btnNewSession.performClick()
        AppTest.idle()
        // The dialog holds a single EditText, which takes the round name.
        AppTest.edits().single().setText("Primavera")
        AppTest.clickPositive()
        assertEquals("Primavera", activity.store.activeRound()!!.name)
        assertEquals("Ronda: Primavera", activity.binding.roundText.text.toString())
    }

    @Test
    fun showOnMapCentresTheSelectedAsset() {
        val activity = started()
        activity.binding.btnShowOnMap.performClick()
        // With nothing selected, the button shows the no-selection subtitle as a toast and leaves
        // the map where it is.
        assertEquals(activity.getString(R.string.sheet_no_selection_subtitle), ShadowToast.getTextOfLatestToast())
        activity.select("a1")
        activity.binding.map.controller.setCenter(GeoPoint(-33.0, -70.0))
        activity.binding.btnShowOnMap.performClick()
        AppTest.idle()
        assertEquals(-33.4594, activity.binding.map.mapCenter.latitude, 1e-4)
        // Show-on-map also sets zoom 19.
        assertEquals(19.0, activity.binding.map.zoomLevelDouble, 0.01)
    }
}
