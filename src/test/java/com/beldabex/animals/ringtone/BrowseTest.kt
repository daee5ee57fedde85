/*
 * Checks browsing on the main screen against the bundled catalogue asset: the two-column grid and
 * its images, the category spinner's filtering, playing a sound per row, the row menus, and
 * releasing the player when the screen goes away. Every test starts through Device.setUp and
 * Device.start, so the splash handover runs first. Rows are read through the row, pick and tap
 * helpers, which scroll and idle the main looper before any assertion.
 */
package com.beldabex.animals.ringtone

import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beldabex.animals.ringtone.activity.MainActivity
import com.beldabex.animals.ringtone.adapter.RingtoneAdapter
import com.facebook.ads.AdView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @Before
    fun setUp() = Device.setUp()

    /**
     * Read straight from the app's assets, not from the adapter, so the expected names and their
     * order come from the JSON's "data" array itself.
     */
    private val catalogue = JSONObject(Device.app.assets.open("animals_ringtone.json").reader().readText())
        .getJSONArray("data").let { data -> (0 until data.length()).map { data.getJSONObject(it) } }

    @Test
    fun theGridShowsEveryCatalogueEntryWithItsImageAndTheBannerBelow() {
        val main = Device.start()
        val grid = main.findViewById<RecyclerView>(R.id.rcv_ringtone)
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        // shownNames scrolls every adapter position into view, so this compares the whole list in
        // order, not only the rows on screen.
        assertEquals(catalogue.map { it.getString("name") }, main.shownNames())
        for (i in catalogue.indices) {
            assertNotNull(main.row(i).findViewById<ImageView>(R.id.img_animal).drawable)
            // Each entry's name must also name a non-empty asset sounds/NAME.ogg.
            assertTrue(main.assets.openFd("sounds/${catalogue[i].getString("name")}.ogg").length > 0)
        }
        // The banner container's first child must be the AdView, which the stub draws as a grey
        // box.
        assertTrue(main.findViewById<LinearLayout>(R.id.banner_container).getChildAt(0) is AdView)
    }

    @Test
    fun eachLabelShowsOnlyItsEntriesAndAllAnimalsShowsAll() {
        val main = Device.start()
        val labels = listOf("Birds", "Farm animals", "Wild animals", "Pet animals", "Mammals",
            "Reptiles & Amphibians", "Insects", "Land animals", "Water animals")
        for (label in labels) {
            main.pick(label)
            assertEquals(label, main.findViewById<TextView>(R.id.tv_title).text)
            // type is one string holding several labels, so an entry belongs to a label when that
            // string contains it; every label must match at least one entry, in catalogue order.
            val expected = catalogue.filter { it.getString("type").contains(label) }.map { it.getString("name") }
            assertTrue(expected.isNotEmpty())
            assertEquals(expected, main.shownNames())
        }
        // "All animals" is checked only by count, against the whole catalogue.
        main.pick("All animals")
        assertEquals(catalogue.size, main.shownNames().size)
    }

    /**
     * A row counts as playing when its play icon came from ic_pause; the assertion inside also
     * requires the name's background to be blue exactly then, so icon and highlight can't drift
     * apart.
     */
    private fun playing(main: MainActivity, position: Int): Boolean {
        val row = main.row(position)
        val icon = shadowOf(row.findViewById<ImageView>(R.id.img_play).drawable).createdFromResId
        val background = (row.findViewById<TextView>(R.id.tv_name).background as ColorDrawable).color
        assertEquals(icon == R.mipmap.ic_pause, background == main.getColor(R.color.blue))
        return icon == R.mipmap.ic_pause
    }

    @Test
    fun playTogglesTheRowsSoundAnotherRowTakesOverAndTheEndResetsTheRow() {
        val main = Device.start()
        main.tap(0, R.id.img_play)
        assertTrue(playing(main, 0))
        main.tap(0, R.id.img_play)
        assertFalse(playing(main, 0))

        main.tap(0, R.id.img_play)
        // Starting row 1 while row 0 plays must stop row 0, so only one row plays at a time.
        main.tap(1, R.id.img_play)
        assertTrue(!playing(main, 0) && playing(main, 1))
        // Device.setUp gives every sound a 1000 ms length, so one second of looper time lets row
        // 1's sound end and its row reset.
        Device.idle(Duration.ofSeconds(1))
        assertFalse(playing(main, 1))
    }

    @Test
    fun leavingTheListReleasesThePlayerOfASoundStillPlaying() {
        val main = Device.start()
        main.tap(0, R.id.img_play)
        // Reads the adapter's private mediaPlayer by reflection while row 0 still plays, so the
        // field must keep that name.
        val player = RingtoneAdapter::class.java.getDeclaredField("mediaPlayer").also { it.isAccessible = true }
            .get(main.findViewById<RecyclerView>(R.id.rcv_ringtone).adapter) as MediaPlayer
        // Drives the main screen through pause, stop and destroy as the system would; the player
        // must then be in END, which it reaches only when released.
        Device.screen.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun theMenuButtonOpensTheRowsMenuCloseHidesItAndAnotherRowsMenuClosesIt() {
        val main = Device.start()
        fun menuShown(position: Int) = main.row(position).findViewById<View>(R.id.ln_menu).visibility == View.VISIBLE
        main.tap(0, R.id.img_menu)
        assertTrue(menuShown(0))
        // Opening row 1's menu must close row 0's, so at most one menu shows.
        main.tap(1, R.id.img_menu)
        assertTrue(!menuShown(0) && menuShown(1))
        main.tap(1, R.id.img_close)
        assertFalse(menuShown(1))
    }
}
