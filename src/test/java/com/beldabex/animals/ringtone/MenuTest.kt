/*
 * Exercises the main screen's toolbar menu: sharing through an installed app, the store links for
 * more apps and rating, the about dialog, and restoring the defaults saved at the first start.
 * Each test starts the app through Device, acts with choose, and reads the outcome from the
 * activity's next started intent or from the latest dialog.
 */
package com.beldabex.animals.ringtone

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.beldabex.animals.ringtone.utils.Const
import com.beldabex.animals.ringtone.utils.SharePreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Before
    fun setUp() = Device.setUp()

    @Test
    fun shareCarriesThisPackagesStoreLink() {
        val main = Device.start()
        // A fake app that takes plain-text sends gives the share submenu an entry to pick.
        Device.install(Intent(Intent.ACTION_SEND).setType("text/plain"), "com.example.chat")
        main.choose(R.id.action_share)
        // Picks the submenu item with id 0, which the test expects to be the installed chat app.
        main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_share).subMenu!!.performIdentifierAction(0, 0)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("com.example.chat", intent.component!!.packageName)
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("text/plain", intent.type)
        // The text must be the web store link carrying this package's id.
        assertEquals("https://play.google.com/store/apps/details?id=${main.packageName}",
            intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun moreAppsAndRateOpenTheMarketOrTheWebLinkWhenNoAppTakesMarketLinks() {
        val main = Device.start()
        // For each item, the market link expected first and the web link expected when no app
        // takes market links.
        val links = mapOf(
            R.id.action_more_app to listOf("market://search?q=pub:Example+Studio",
                "http://play.google.com/store/search?q=pub:Example+Studio"),
            R.id.action_rate to listOf("market://details?id=${main.packageName}",
                "https://play.google.com/store/apps/details?id=${main.packageName}"))
        for ((item, link) in links) {
            main.choose(item)
            // By default Robolectric records a start even when no app takes the intent, so the
            // market link is what opens.
            assertEquals(link[0], shadowOf(main).nextStartedActivity.dataString)
        }
        // From here an intent that no installed app resolves throws ActivityNotFoundException, so
        // the market links fail and the app must fall back to the web link, which only the fake
        // browser takes.
        shadowOf(Device.app).checkActivities(true)
        for ((item, link) in links) {
            Device.install(Intent(Intent.ACTION_VIEW, Uri.parse(link[1])), "com.example.browser")
            main.choose(item)
            assertEquals(link[1], shadowOf(main).nextStartedActivity.dataString)
        }
    }

    @Test
    fun aboutShowsTheAppsNameAndVersion() {
        val main = Device.start()
        main.choose(R.id.action_about)
        assertEquals("Animals Ringtone\nVersion : 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun restorePutsBackEachDefaultSavedAtTheFirstStart() {
        val main = Device.start()
        // Reads the defaults that Device.start saved at the first start, through the app's own
        // preferences helper.
        val saved = SharePreferenceUtils(main)
        val buttons = mapOf(
            R.id.btnRingtone to (RingtoneManager.TYPE_RINGTONE to Const.KEY_SHARE_RINGTONE_DEFAULT),
            R.id.btnNotification to (RingtoneManager.TYPE_NOTIFICATION to Const.KEY_SHARE_NOTIFICATION_DEFAULT),
            R.id.btnAlarm to (RingtoneManager.TYPE_ALARM to Const.KEY_SHARE_ALARM_DEFAULT))
        for ((button, typeAndKey) in buttons) {
            val (type, key) = typeAndKey
            // Changes the device default first, so the restore has something to put back.
            Device.setDefault(type, "Changed")
            main.choose(R.id.action_restore)
            // Each button of the restore dialog restores one type.
            ShadowDialog.getLatestDialog().findViewById<TextView>(button).performClick()
            Device.idle()
            assertEquals(saved.getRingtoneDefault(key),
                RingtoneManager.getActualDefaultRingtoneUri(main, type).toString())
            // The latest dialog is now the result dialog, so its message must read success.
            assertEquals(main.getString(R.string.success),
                ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.toString())
        }

        // With WRITE_SETTINGS refused, choosing restore must start the system write-settings
        // screen for this package.
        Device.allowWriteSettings(false)
        main.choose(R.id.action_restore)
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.action)
        assertEquals("package:${main.packageName}", settings.dataString)
    }
}
