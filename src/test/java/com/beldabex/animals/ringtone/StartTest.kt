/*
 * Covers the app's start: saving the device defaults and using the list font on the first start,
 * the splash's no-network dialog with its retry and exit buttons, and the back button on the
 * splash and on the main screen. Most tests go through Device.start; the network test builds the
 * splash alone so it can stop before the handover.
 */
package com.beldabex.animals.ringtone

import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.media.RingtoneManager
import android.widget.TextView
import com.beldabex.animals.ringtone.activity.MainActivity
import com.beldabex.animals.ringtone.activity.SplashActivity
import com.beldabex.animals.ringtone.utils.Const
import com.beldabex.animals.ringtone.utils.SharePreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import uk.co.chrisjenx.calligraphy.TypefaceUtils
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = Device.setUp()

    private fun saved(key: String) = SharePreferenceUtils(Device.app).getRingtoneDefault(key)

    private fun default(type: Int) = RingtoneManager.getActualDefaultRingtoneUri(Device.app, type).toString()

    @Test
    fun firstStartSavesTheDevicesDefaultsAndALaterStartKeepsThem() {
        // Taken before start, so this is the default Device.setUp put in place.
        val ringtone = default(RingtoneManager.TYPE_RINGTONE)
        val main = Device.start()
        // Calligraphy's TypefaceUtils caches loaded typefaces, so assertSame holds only if the
        // row's name uses this very font file.
        val font = TypefaceUtils.load(main.assets, "fonts/ProductSans_Light.ttf")
        assertSame(font, main.row(0).findViewById<TextView>(R.id.tv_name).typeface)
        assertEquals(ringtone, saved(Const.KEY_SHARE_RINGTONE_DEFAULT))
        assertEquals(default(RingtoneManager.TYPE_NOTIFICATION), saved(Const.KEY_SHARE_NOTIFICATION_DEFAULT))
        assertEquals(default(RingtoneManager.TYPE_ALARM), saved(Const.KEY_SHARE_ALARM_DEFAULT))

        // A second start after the device default changed must leave the saved value alone, so
        // only the first start saves.
        Device.setDefault(RingtoneManager.TYPE_RINGTONE, "Changed later")
        Device.start()
        assertEquals(ringtone, saved(Const.KEY_SHARE_RINGTONE_DEFAULT))
    }

    @Test
    fun withoutNetworkTheDialogTriesAgainUntilThereIsOneOrExits() {
        Device.setNetwork(false)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(splash.getString(R.string.network_error), shadowOf(first).message)

        // Retry with still no network must show a new dialog and start nothing.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Device.idle(Duration.ofSeconds(2))
        val second = ShadowAlertDialog.getLatestAlertDialog()
        assertNotSame(first, second)
        assertNull(shadowOf(splash).nextStartedActivity)

        Device.setNetwork(true)
        // With the network back, retry must lead to MainActivity within two seconds.
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Device.idle(Duration.ofSeconds(2))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)

        Device.setNetwork(false)
        val other = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The negative button exits, so the splash must be finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Device.idle()
        assertTrue(other.isFinishing)
    }

    @Test
    fun backIsIgnoredOnTheSplashAndLeavesTheMainScreenOnASecondPressWithinOneAndAHalfSeconds() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.onBackPressed()
        assertFalse(splash.isFinishing)
        val info = splash.packageManager.getActivityInfo(splash.componentName, 0)
        // The splash is declared noHistory, so it leaves the back stack once the user moves on
        // from it.
        assertTrue(info.flags and ActivityInfo.FLAG_NO_HISTORY != 0)

        val main = Device.start()
        main.onBackPressed()
        // The first press only shows the exit toast.
        assertEquals(main.getString(R.string.click_to_exit), ShadowToast.getTextOfLatestToast())
        // 1600 ms outlasts the 1.5-second window, so the next press counts as a first press again
        // and must not finish; the press right after it does.
        Device.idle(Duration.ofMillis(1600))
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
