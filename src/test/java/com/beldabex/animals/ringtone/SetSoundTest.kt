/*
 * Tests the row menu's set-sound buttons end to end against the fake media store and contacts
 * provider: ringtone, SMS (notification) and alarm defaults, a contact's ringtone, the
 * interstitial shown before a job, and the paths through refused storage, contacts and
 * write-settings permissions. setUp grants storage, so most tests reach the job at once; tests of
 * the request flow deny it again and reply through answer. Success or failure is read from the
 * app's result dialog, and a set sound is checked by following the default uri into the media
 * store for its title and type flag.
 */
package com.beldabex.animals.ringtone

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Environment
import android.provider.ContactsContract.Contacts
import android.provider.MediaStore
import android.provider.Settings
import android.widget.TextView
import com.beldabex.animals.ringtone.activity.MainActivity
import device.ContactsProvider
import device.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SetSoundTest {
    /**
     * Granted in setUp; tests that go through the permission request deny these again.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Before
    fun setUp() {
        Device.setUp()
        Device.grant(*storage)
    }

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMessage).text.toString()

    private fun title(uri: Uri, flag: String): String? =
        Device.app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.TITLE, flag), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(1, it.getInt(1))
            it.getString(0)
        }

    /** The default of type is the media row of name with its flag set, the file is copied, success shows. */
    private fun assertSet(type: Int, flag: String, name: String) {
        assertEquals(name, title(RingtoneManager.getActualDefaultRingtoneUri(Device.app, type), flag))
        // The sound must be copied as NAME.ogg into an "Animals Ringtone" folder on external
        // storage.
        assertTrue(File(Environment.getExternalStorageDirectory(), "Animals Ringtone/$name.ogg").length() > 0)
        assertEquals(Device.app.getString(R.string.success), dialogMessage())
    }

    /**
     * The menu button opens the row's menu, then the button inside it is tapped; tap idles after
     * each.
     */
    private fun MainActivity.openMenuAndTap(position: Int, button: Int) {
        tap(position, R.id.img_menu)
        tap(position, button)
    }

    @Test
    fun ringtoneMakesTheRowsSoundTheDevicesRingtone() {
        // Position 1 of the unfiltered grid is Rooster in the bundled catalogue.
        Device.start().openMenuAndTap(1, R.id.btn_ringtone)
        assertSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "Rooster")
    }

    @Test
    fun smsOnAFilteredListMakesTheTappedEntryTheNotificationSound() {
        val main = Device.start()
        // The position counts within the filtered list, so the tapped entry is the second Water
        // animals entry, Whale, not the catalogue's second.
        main.pick("Water animals")
        main.openMenuAndTap(1, R.id.btn_sms)
        assertSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "Whale")
    }

    @Test
    fun alarmMakesTheRowsSoundTheDevicesAlarm() {
        Device.start().openMenuAndTap(2, R.id.btn_alarm)
        assertSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "Cow")
    }

    /** A media store that takes no new row, as when the insert fails. */
    class NoNewRows : MediaStoreProvider() {
        /**
         * A null from insert is how a failed insert looks to a ContentResolver caller.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    }

    @Test
    fun theFailDialogShowsWhenTheMediaStoreTakesAndHoldsNoRowForTheSound() {
        // Registered after Device.setUp, so the default rows went in before inserts began to fail.
        Robolectric.setupContentProvider(NoNewRows::class.java, "media")
        Device.start().openMenuAndTap(0, R.id.btn_ringtone)
        assertEquals(Device.app.getString(R.string.fail), dialogMessage())
    }

    @Test
    fun nothingIsSetWhenTheSoundCantBeCopiedToStorage() {
        val before = RingtoneManager.getActualDefaultRingtoneUri(Device.app, RingtoneManager.TYPE_RINGTONE)
        // A plain file where the app's folder goes keeps the folder from being made, so the copy
        // fails and the ringtone default must stay as it was.
        File(Environment.getExternalStorageDirectory(), "Animals Ringtone").writeText("not a folder")
        Device.start().openMenuAndTap(0, R.id.btn_ringtone)
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(Device.app, RingtoneManager.TYPE_RINGTONE))
    }

    @Test
    fun theInterstitialShowsOnceForEachNewRowBeforeTheJobRuns() {
        // Counts the app's log line for each displayed interstitial; the stub's show reports
        // displayed at once.
        fun adsShown() = ShadowLog.getLogsForTag("MainActivity").count { it.msg == "Interstitial ad displayed." }
        val main = Device.start()
        main.openMenuAndTap(0, R.id.btn_ringtone)
        assertEquals(1, adsShown())
        // Another button of the same row, whose menu is still open, brings no new ad, yet its
        // alarm job still runs and sets Owl.
        main.tap(0, R.id.btn_alarm)
        assertEquals(1, adsShown())
        assertSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "Owl")
        // A different row brings a second ad.
        main.openMenuAndTap(1, R.id.btn_alarm)
        assertEquals(2, adsShown())
    }

    /** Answers the app's last permission request as the user would. */
    private fun answer(main: MainActivity, granted: Boolean) {
        val request = shadowOf(main).lastRequestedPermission
        if (granted) Device.grant(*request.requestedPermissions)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        Device.idle()
    }

    @Test
    fun withoutWriteSettingsTheSettingsScreenOpensAndTheJobGoesOnWhenItComesBackGranted() {
        Device.allowWriteSettings(false)
        shadowOf(Device.app).denyPermissions(*storage)
        val main = Device.start()
        main.openMenuAndTap(0, R.id.btn_ringtone)
        // Without WRITE_SETTINGS the app must start the system write-settings screen for a result,
        // before storage is asked for.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.action)
        assertEquals("package:${main.packageName}", request.intent.dataString)

        Device.allowWriteSettings(true)
        // The result comes back canceled, so the job can go on only by checking the grant again;
        // it then asks for storage.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        Device.idle()
        answer(main, true)
        // Row 0 is Owl.
        assertSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "Owl")
    }

    /** Taps Contact on the first row, grants storage then contacts, and picks the one contact, Alice. */
    private fun pickAlice(): Uri {
        // Storage is denied, so the app must ask for it before it asks for contacts.
        shadowOf(Device.app).denyPermissions(*storage)
        val values = ContentValues()
        values.put(Contacts.LOOKUP_KEY, "alice")
        values.put(Contacts.DISPLAY_NAME, "Alice")
        val contact = Device.app.contentResolver.insert(Contacts.CONTENT_URI, values)!!
        val main = Device.start()
        main.openMenuAndTap(0, R.id.btn_contact)
        // The first answer grants storage and the second grants contacts, which the app requests
        // one after the other.
        answer(main, true)
        answer(main, true)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(Contacts.CONTENT_TYPE, pick.intent.type)
        val picked = Contacts.getLookupUri(ContentUris.parseId(contact), "alice")
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        Device.idle()
        // The plain contact uri, for reading the row back.
        return contact
    }

    @Test
    fun contactGetsTheSoundAsItsRingtoneAndTheDialogNamesIt() {
        val contact = pickAlice()
        // custom_ringtone must hold a media uri whose row is Owl, flagged as a ringtone.
        val ringtone = Device.app.contentResolver.query(contact, arrayOf(Contacts.CUSTOM_RINGTONE), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        assertEquals("Owl", title(Uri.parse(ringtone), MediaStore.Audio.Media.IS_RINGTONE))
        assertTrue(dialogMessage().endsWith("Alice"))
    }

    /** A contacts provider that changes no row, as for a contact that can't be written. */
    class UnchangedContacts : ContactsProvider() {
        /**
         * Zero is what an update that changed no row returns.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }

    @Test
    fun theFailDialogShowsWhenNoContactRowIsUpdated() {
        Robolectric.setupContentProvider(UnchangedContacts::class.java, "com.android.contacts")
        pickAlice()
        assertEquals(Device.app.getString(R.string.fail), dialogMessage())
    }

    /**
     * Denies the last request, then expects an alert with the given message; the caller presses
     * its buttons.
     */
    private fun refusalDialog(main: MainActivity, message: Int): AlertDialog {
        answer(main, false)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(message), shadowOf(dialog).message)
        return dialog
    }

    @Test
    fun aRefusedPermissionWithNoRationaleLeftOffersThisAppsSettings() {
        shadowOf(Device.app).denyPermissions(*storage)
        val main = Device.start()
        main.openMenuAndTap(0, R.id.btn_ringtone)
        // The positive button must open this app's details settings page.
        refusalDialog(main, R.string.permission_storage_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Device.idle()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${main.packageName}", settings.dataString)

        Device.grant(*storage)
        // With storage granted, the contact button asks only for contacts; its refusal shows the
        // contacts message, and the negative button just closes the dialog.
        main.tap(0, R.id.btn_contact)
        val dialog = refusalDialog(main, R.string.permission_contact_message)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Device.idle()
        assertFalse(dialog.isShowing)
    }
}
