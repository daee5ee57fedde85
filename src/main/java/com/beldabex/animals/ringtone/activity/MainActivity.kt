/*
 * Drives the main screen of an animal-sound ringtone app. It loads the sound list from a bundled
 * JSON asset into a two-column grid and filters it with a category spinner in the toolbar. Taps
 * from the grid set a sound as the phone's ringtone, notification sound or alarm, or as one
 * contact's ringtone. Each tap records the pending action in currentPosition, currentType and
 * isSetContactRingtone. It then passes through permission checks, the system write-settings
 * screen, the contact picker and possibly an interstitial ad, and the callback for each step reads
 * that shared state to resume the same action. The chosen sound is copied out of assets,
 * registered with MediaStore, and its content URI is handed to RingtoneManager or written to the
 * contact.
 */
package com.beldabex.animals.ringtone.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.ShareActionProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.gson.Gson
import com.beldabex.animals.ringtone.R
import com.beldabex.animals.ringtone.adapter.RingtoneAdapter
import com.beldabex.animals.ringtone.adapter.SpinnerAdapter
import com.beldabex.animals.ringtone.base.BaseActivity
import com.beldabex.animals.ringtone.interfaces.IMenuClickListener
import com.beldabex.animals.ringtone.interfaces.IRestoreClickListener
import com.beldabex.animals.ringtone.model.Ringtone
import com.beldabex.animals.ringtone.model.RingtoneData
import com.beldabex.animals.ringtone.utils.Const
import com.beldabex.animals.ringtone.utils.SharePreferenceUtils
import com.beldabex.animals.ringtone.utils.Utils

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File

/**
 * Implements IMenuClickListener so the grid adapter can report which action was tapped on which
 * item position; every handler stores that position before starting the permission chain.
 */
class MainActivity : BaseActivity(), IMenuClickListener {
    /**
     * Internal action kinds; actionSetRingtone maps each one to the matching RingtoneManager type
     * and MediaStore flag.
     */
    private val TYPE_RINGTONE = 0
    private val TYPE_NOTIFICATION = 1
    private val TYPE_ALARM = 2

    /**
     * Distinct request codes let onRequestPermissionsResult and onActivityResult tell which flow a
     * result belongs to.
     */
    private val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 101
    private val MY_PERMISSIONS_REQUEST_WRITE_CONTACTS = 102
    private val CONTACT_CHOOSER_ACTIVITY_CODE = 103
    private val MY_PERMISSIONS_ACTION_MANAGE_WRITE_SETTINGS = 104

    private var adView: AdView? = null
    /**
     * Created in initAdsInterstitial; its dismiss callback replays the pending action, so the ad
     * acts as a gate in front of setting a sound.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private var mShareActionProvider: ShareActionProvider? = null
    private var mediaPlayer: MediaPlayer? = null
    private var sharePreferenceUtils: SharePreferenceUtils? = null
    /**
     * Pending-action state: set by the click handlers and read again after permission grants,
     * returns from settings or the picker, and ad dismissal.
     */
    private var isSetContactRingtone: Boolean = false
    private var currentPosition: Int = 0
    private var currentType: Int = TYPE_RINGTONE
    /**
     * Contact chosen in the picker, kept so the interstitial dismiss callback can finish assigning
     * the ringtone to it.
     */
    private var uriContact: Uri? = null

    /**
     * True for 1.5 seconds after the first back press; a second press inside that window really
     * exits.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * ringtoneList holds every parsed sound. ringtoneFilter is the list last handed to the adapter
     * by the spinner, so the adapter positions index into it.
     */
    private var ringtoneList: ArrayList<Ringtone> = arrayListOf()
    private var ringtoneFilter: ArrayList<Ringtone> = arrayListOf()
    private var ringtoneAdapter:RingtoneAdapter? = null
    /**
     * Spinner labels. "All animals" shows the whole list; every other label is passed as-is to
     * Utils.getRingtoneWithType as the category to match.
     */
    private var arraySpinner = arrayOf(
        "All animals", "Birds", "Farm animals", "Wild animals", "Pet animals",
        "Mammals",  "Reptiles & Amphibians", "Insects", "Land animals", "Water animals"
    )
    /**
     * Position for which the interstitial was last shown, -1 before any. The next action on that
     * same position skips the ad, which lets the replay from onInterstitialDismissed go through.
     */
    private var positionShowAds = -1

    /**
     * setContentView must run before initView and initData, since both touch synthetic view
     * properties from activity_main.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        sharePreferenceUtils = SharePreferenceUtils(this)
        currentType = TYPE_RINGTONE
        initView()
        initAdsBanner()
        initAdsInterstitial()
        initData()
    }

    private fun initData() {
        // A missing "ringtone" array in the JSON would make the !! below throw and stop onCreate.
        val jsonString = Utils.readJsonFromAssets(this, "animals_ringtone.json")
        val ringtoneData = Gson().fromJson(jsonString, RingtoneData::class.java)
        ringtoneList.addAll(ringtoneData.ringtone!!)
        // The adapter starts on the full list. ringtoneFilter is filled later by the spinner
        // callback, which the Spinner fires for its initial selection.
        ringtoneAdapter = RingtoneAdapter()
        rcv_ringtone.adapter = ringtoneAdapter
        ringtoneAdapter?.setData(ringtoneList)
        ringtoneAdapter?.setMenuClickListener(this)
    }

    private fun initView() {
        setSupportActionBar(toolbar)
        // Two items per row.
        val gridLayoutManager = GridLayoutManager(this, 2)
        rcv_ringtone.layoutManager = gridLayoutManager
        // Released in onDestroy.
        mediaPlayer = MediaPlayer()
    }

    /**
     * Adds a 50dp-high banner into banner_container and starts loading it at once.
     */
    private fun initAdsBanner() {
        Log.d("MainActivity", "initAds")
        adView = AdView(this, Const.KEY_AD_BANNER, AdSize.BANNER_HEIGHT_50)
        // Registers device hashes with the ad SDK so those devices receive test ads.
        AdSettings.addTestDevice("TEST_DEVICE_HASH_1")
        AdSettings.addTestDevice("TEST_DEVICE_HASH_2")
        AdSettings.addTestDevice("TEST_DEVICE_HASH_3")
        banner_container.addView(adView)
        adView?.loadAd()
    }

    private fun initAdsInterstitial() {
        mInterstitialAd = InterstitialAd(this, Const.KEY_AD_INTERSTITIAL)
        AdSettings.addTestDevice("TEST_DEVICE_HASH_1")
        AdSettings.addTestDevice("TEST_DEVICE_HASH_2")
        AdSettings.addTestDevice("TEST_DEVICE_HASH_3")
        mInterstitialAd?.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {
                Log.e("MainActivity", "Interstitial ad displayed.")
            }

            // Dismissal resumes the action the ad interrupted, using the stored flag and position.
            // Because positionShowAds now equals currentPosition, the replay goes straight to
            // setting the sound. It then loads a fresh ad for a later position.
            override fun onInterstitialDismissed(ad: Ad) {
                Log.e("MainActivity", "Interstitial ad dismissed.")
                if (isSetContactRingtone) {
                    actionSetRingtoneForContact(currentPosition, uriContact)
                } else {
                    setRingtone()
                }
                mInterstitialAd!!.loadAd()
            }

            override fun onError(ad: Ad, adError: AdError) {
                Log.e("MainActivity", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            override fun onAdLoaded(ad: Ad) {
                Log.d("MainActivity", "Interstitial ad is loaded and ready to be displayed!");
            }

            override fun onAdClicked(ad: Ad) {
                Log.d("MainActivity", "Interstitial ad clicked!");
            }

            override fun onLoggingImpression(ad: Ad) {
                Log.d("MainActivity", "Interstitial ad impression logged!");
            }
        })
        // Loading is asynchronous; until onAdLoaded, isAdLoaded is false and actions run without
        // an ad.
        mInterstitialAd?.loadAd()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        val categoryItem = menu.findItem(R.id.action_category)
        // The category item's action view is a Spinner.
        val spinner = categoryItem.actionView as Spinner
        val spinnerAdapter = SpinnerAdapter(this, android.R.layout.simple_spinner_item, arraySpinner)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = spinnerAdapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Shows the chosen category in the toolbar title. A label containing "All animals"
                // reuses ringtoneList itself rather than a copy.
                findViewById<TextView>(R.id.tv_title).text = arraySpinner[position]
                if (arraySpinner[position].contains("All animals")) {
                    ringtoneFilter = ringtoneList
                } else {
                    ringtoneFilter = Utils.getRingtoneWithType(ringtoneList, arraySpinner[position])
                }
                // Swapping the adapter data here keeps ringtoneFilter and the grid positions
                // aligned for the later click handlers.
                ringtoneAdapter?.setData(ringtoneFilter)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }

        val shareItem = menu.findItem(R.id.action_share)
        // Kept so the share menu item can attach its intent when tapped.
        mShareActionProvider = MenuItemCompat.getActionProvider(shareItem) as ShareActionProvider
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Attaches the share intent only when the item is selected.
            R.id.action_share -> mShareActionProvider!!.setShareIntent(createShareIntent())
            // Tries the store app's market: scheme first and falls back to the web store page when
            // no activity handles it.
            R.id.action_more_app -> try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio")))
            } catch (e: android.content.ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example+Studio")))
            }
            R.id.action_rate -> {
                val appPackageName = getPackageName()
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (e: android.content.ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }
            }
            R.id.action_about -> showDialogAbout()
            // Restoring defaults writes system settings, so without that permission the user is
            // sent to the app's write-settings page. The restore is not retried on return.
            R.id.action_restore -> {
                if (checkSystemWritePermission()) {
                    showDialogRestoreRingtone()
                } else {
                    val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                }
            }
        }
        // Each branch above only starts something, so the item is still passed to the superclass.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Plain-text share of the app's store page built from its own package name.
     */
    private fun createShareIntent(): Intent {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=$packageName")
        return shareIntent
    }

    /**
     * Each restore choice reads a URI string saved in preferences under its own key and writes it
     * back as the system default for that type. A success dialog then follows.
     */
    private fun showDialogRestoreRingtone() {
        Utils.showRestoreDialog(this, object : IRestoreClickListener {
            override fun onRestoreRingtone() {
                val uri = Uri.parse(sharePreferenceUtils!!.getRingtoneDefault(Const.KEY_SHARE_RINGTONE_DEFAULT))
                RingtoneManager.setActualDefaultRingtoneUri(this@MainActivity, RingtoneManager.TYPE_RINGTONE, uri)
                Utils.showSuccessDialog(this@MainActivity, this@MainActivity.resources.getString(R.string.success), true)
            }

            override fun onRestoreNotification() {
                val uri = Uri.parse(sharePreferenceUtils!!.getRingtoneDefault(Const.KEY_SHARE_NOTIFICATION_DEFAULT))
                RingtoneManager.setActualDefaultRingtoneUri(this@MainActivity, RingtoneManager.TYPE_NOTIFICATION, uri)
                Utils.showSuccessDialog(this@MainActivity, this@MainActivity.resources.getString(R.string.success), true)
            }

            override fun onRestoreAlarm() {
                val uri = Uri.parse(sharePreferenceUtils!!.getRingtoneDefault(Const.KEY_SHARE_ALARM_DEFAULT))
                RingtoneManager.setActualDefaultRingtoneUri(this@MainActivity, RingtoneManager.TYPE_ALARM, uri)
                Utils.showSuccessDialog(this@MainActivity, this@MainActivity.resources.getString(R.string.success), true)
            }
        })

    }

    /**
     * Builds "app name" plus "version label : versionName" on two lines and shows it in a
     * cancelable dialog with a close button.
     */
    private fun showDialogAbout() {
        val appName = this.resources.getString(R.string.app_name)

        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = this.resources.getString(R.string.version_label) + " : " + pInfo.versionName
            val message = appName + "\n" + versionName

            val builder = AlertDialog.Builder(this)
            builder.setTitle(this.resources.getString(R.string.about))
            builder.setMessage(message)
            builder.setPositiveButton(this.resources.getString(R.string.close)) { dialogInterface, i -> dialogInterface.dismiss() }
            builder.setCancelable(true)
            val alertDialog = builder.create()
            alertDialog.setOnShowListener {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(resources.getColor(R.color.colorAccent))
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(resources.getColor(R.color.colorAccent))
                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setTextColor(resources.getColor(R.color.colorAccent))
            }
            alertDialog.show()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Ringtone, SMS and alarm taps share one path and differ only in the type stored before
     * calling setRingtone.
     */
    override fun onRingtoneClick(position: Int) {
        isSetContactRingtone = false
        currentPosition = position
        currentType = TYPE_RINGTONE
        setRingtone()
    }

    /**
     * currentType is left untouched; the contact flow uses isSetContactRingtone instead.
     */
    override fun onContactClick(position: Int) {
        isSetContactRingtone = true
        currentPosition = position
        setRingtoneForContact()
    }

    override fun onSMSClick(position: Int) {
        isSetContactRingtone = false
        currentPosition = position
        currentType = TYPE_NOTIFICATION
        setRingtone()
    }

    override fun onAlarmClick(position: Int) {
        isSetContactRingtone = false
        currentPosition = position
        currentType = TYPE_ALARM
        setRingtone()
    }

    /**
     * Checks two things in order: first the system write-settings permission, which comes back
     * through onActivityResult, then the storage runtime permission, which comes back through
     * onRequestPermissionsResult. Only when both hold does it call actionSetRingtone.
     */
    private fun setRingtone() {
        if (checkSystemWritePermission()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
            } else {
                actionSetRingtone(currentPosition, currentType)
            }
        } else {
            // Started for a result so onActivityResult can re-check the permission and continue
            // automatically.
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.parse("package:$packageName")
            startActivityForResult(intent, MY_PERMISSIONS_ACTION_MANAGE_WRITE_SETTINGS)
        }
    }

    /**
     * Checks storage permission, then contacts permission, then opens the contact picker. Each
     * grant re-enters this method from onRequestPermissionsResult, so the checks run again from
     * the top.
     */
    private fun setRingtoneForContact() {
        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // The storage request here asks for read and write together, but only the first
            // result, read, is examined on return.
            ActivityCompat.requestPermissions(this,
                                              arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                              MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
        } else if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                                              arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
                                              MY_PERMISSIONS_REQUEST_WRITE_CONTACTS)
        } else {
            val intentPick = Intent(Intent.ACTION_PICK)
            intentPick.type = ContactsContract.Contacts.CONTENT_TYPE
            // The picked contact arrives in onActivityResult under CONTACT_CHOOSER_ACTIVITY_CODE.
            startActivityForResult(intentPick, CONTACT_CHOOSER_ACTIVITY_CODE)
        }
    }

    /**
     * Shows the interstitial once per position when one is loaded; dismissal calls back into this
     * method. Otherwise it copies the asset, registers it with MediaStore, and writes the
     * resulting URI as the contact's custom ringtone.
     */
    private fun actionSetRingtoneForContact(position: Int, contactData: Uri?) {
        if (mInterstitialAd!!.isAdLoaded && positionShowAds != position) {
            mInterstitialAd?.show()
            positionShowAds = position
        } else {
            // Like actionSetRingtone, a sound that can't be copied skips everything silently.
            val ringtoneFile = Utils.getFileFromAssets(this@MainActivity, ringtoneFilter[position].name + ".ogg") ?: return
            // contactData comes from uriContact, set in onActivityResult before either path
            // reaches here.
            val lastPathSegment = contactData!!.lastPathSegment

            val cursor = contentResolver.query(contactData,
                                               arrayOf(ContactsContract.Contacts._ID,
                                                       ContactsContract.Contacts.DISPLAY_NAME,
                                                       ContactsContract.Contacts.HAS_PHONE_NUMBER),
                                               null, null, null)

            // Only the first row is read; its _ID forms the contact URI that is updated below.
            cursor.moveToFirst()
            val id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
            val contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
            cursor.close()

            val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)

            // Same media values as for system sounds, flagged only as a ringtone.
            val values = getContentValues(ringtoneFile, position)
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true)

            val contentUri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.absolutePath)
            // insert returns null when the row cannot be added. Then the existing row's id is
            // found by path and appended, e.g. id 42 gives .../media/42.
            var newUri: Uri? = contentResolver.insert(contentUri, values)
            if (newUri == null) {
                val path = ringtoneFile.absolutePath
                val _id = Utils.getFileIdFromMediaStore(this@MainActivity, path)

                newUri = Uri.parse(MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.absolutePath).toString() + "/" + _id)
            }

            val cv = ContentValues()
            cv.put(ContactsContract.Data.RAW_CONTACT_ID, lastPathSegment)
            cv.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString())
            cv.put(ContactsContract.Contacts.DISPLAY_NAME, ringtoneFilter[position].name)

            // Success is judged only by at least one contact row being updated. contactName is the
            // display name shown in the message.
            if (contentResolver.update(uri, cv, null, null) > 0) {
                val message = "Ringtone assigned to :<br/><font color=\"#00bbf6\">$contactName</font>"
                Utils.showSuccessDialog(this@MainActivity, message, true)
            } else {
                Utils.showSuccessDialog(this@MainActivity, this@MainActivity.resources.getString(R.string.fail), false)
            }
        }
    }

    /**
     * Either shows the interstitial, if one is loaded and not yet shown for this position, or does
     * the real work. Dismissal later re-enters through setRingtone with positionShowAds equal to
     * position.
     */
    private fun actionSetRingtone(position: Int, type: Int) {
        if (mInterstitialAd!!.isAdLoaded && positionShowAds != position) {
            mInterstitialAd?.show()
            positionShowAds = position
        } else {
            // The asset named after the sound plus ".ogg" is copied to a file; a null result skips
            // the rest.
            val ringtoneFile = Utils.getFileFromAssets(this@MainActivity, ringtoneFilter[position].name + ".ogg")
            if (ringtoneFile != null) {
                val contentUri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.absolutePath)
                val values = getContentValues(ringtoneFile, position)

                val ringtoneType: Int

                // Picks the RingtoneManager type and the MediaStore flag that lists the sound in
                // that category. For example, TYPE_NOTIFICATION gives
                // RingtoneManager.TYPE_NOTIFICATION and IS_NOTIFICATION. An unknown type falls
                // back to the ringtone type with no flag set.
                when (type) {
                    TYPE_RINGTONE -> {
                        ringtoneType = RingtoneManager.TYPE_RINGTONE
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true)
                    }
                    TYPE_NOTIFICATION -> {
                        ringtoneType = RingtoneManager.TYPE_NOTIFICATION
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
                    }
                    TYPE_ALARM -> {
                        ringtoneType = RingtoneManager.TYPE_ALARM
                        values.put(MediaStore.Audio.Media.IS_ALARM, true)
                    }
                    else -> {
                        ringtoneType = RingtoneManager.TYPE_RINGTONE
                    }
                }
                // The TITLE set in getContentValues is what the query below matches on. Its id is
                // used only when insert returns null, e.g. building .../media/42 from id 42. With
                // neither a new row nor a matching one, nothing is set and the fail dialog shows.
                var newUri: Uri? = contentResolver.insert(contentUri, values)

                val cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                   arrayOf(MediaStore.MediaColumns._ID),
                                                   MediaStore.MediaColumns.TITLE + "=?",
                                                   arrayOf(ringtoneFilter[position].name), null)
                // Takes the first match by title, or null when there is none.
                val id = if (cursor.moveToFirst()) cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID)) else null
                cursor.close()

                if (newUri == null && id != null) {
                    newUri = Uri.parse(MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.absolutePath).toString() + "/" + id)
                }
                if (newUri == null) {
                    Utils.showSuccessDialog(this@MainActivity, this@MainActivity.resources.getString(R.string.fail), false)
                    return
                }
                // Makes the sound the system default for the chosen type.
                RingtoneManager.setActualDefaultRingtoneUri(this@MainActivity, ringtoneType, newUri)
                Utils.showSuccessDialog(this@MainActivity, this@MainActivity.resources.getString(R.string.success), true)
            }
        }
    }

    /**
     * Shared MediaStore row for a copied sound: path, title from the filtered list, byte size, OGG
     * mime type, and the app name as artist.
     */
    private fun getContentValues(ringtoneFile: File, position: Int): ContentValues {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, ringtoneFile.absolutePath)
        values.put(MediaStore.MediaColumns.TITLE, ringtoneFilter[position].name)
        values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length())
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg")
        values.put(MediaStore.Audio.Media.ARTIST, resources.getString(R.string.app_name))
        return values
    }

    /**
     * Below API 23 there is no separate write-settings grant, so it reports true. From API 23 on,
     * it asks Settings.System.canWrite.
     */
    private fun checkSystemWritePermission(): Boolean {
        var retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = android.provider.Settings.System.canWrite(this);
        }
        return retVal
    }

    /**
     * Handles two returns. The contact picker result resolves the picked contact and assigns the
     * ringtone. The write-settings return continues the system-sound flow.
     */
    @SuppressLint("Recycle")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CONTACT_CHOOSER_ACTIVITY_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker's result URI is queried for the lookup key. lookupContact turns it
                // into a contact URI, kept in uriContact for a possible replay after an ad.
                val cursor = contentResolver.query(data!!.data!!, arrayOf(ContactsContract.Data.LOOKUP_KEY), null, null, null)
                cursor.moveToFirst()
                // A picker result with no rows does nothing.
                if (cursor.count > 0) {
                    val lookupKey = cursor.getString(0)
                    val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey)
                    uriContact = ContactsContract.Contacts.lookupContact(contentResolver, uri)
                    actionSetRingtoneForContact(currentPosition, uriContact)
                }
                cursor.close()
            }
        }

        // The settings screen's result code is ignored. The permission is re-checked instead, so
        // backing out without granting simply stops the flow.
        if (requestCode == MY_PERMISSIONS_ACTION_MANAGE_WRITE_SETTINGS && checkSystemWritePermission()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
            } else {
                actionSetRingtone(currentPosition, currentType)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A storage grant re-enters whichever flow was pending, selected by isSetContactRingtone.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isSetContactRingtone) {
                    setRingtoneForContact()
                } else {
                    setRingtone()
                }
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Utils.showAlertDialog(this@MainActivity,
                        this@MainActivity.resources.getString(R.string.permission_title_dialog),
                        this@MainActivity.resources.getString(R.string.permission_storage_message),
                        this@MainActivity.resources.getString(R.string.ok),
                        this@MainActivity.resources.getString(R.string.cancel),
                        true,
                        DialogInterface.OnClickListener { _, _ ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            this@MainActivity.startActivity(intent)
                        },
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            }
        }

        // A contacts grant resumes the contact flow, which re-checks storage and then opens the
        // picker.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_CONTACTS) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForContact()
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.WRITE_CONTACTS)) {
                Utils.showAlertDialog(this@MainActivity,
                        this@MainActivity.resources.getString(R.string.permission_title_dialog),
                        this@MainActivity.resources.getString(R.string.permission_contact_message),
                        this@MainActivity.resources.getString(R.string.ok),
                        this@MainActivity.resources.getString(R.string.cancel),
                        true,
                        DialogInterface.OnClickListener { _, _ ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            this@MainActivity.startActivity(intent)
                        },
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            }
        }
    }

    /**
     * Ad views are destroyed here because they are created by this activity and outlive no screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (adView != null) {
            adView!!.destroy()
        }
        mInterstitialAd?.destroy()
        // Releases both players, which would otherwise go on holding native resources.
        mediaPlayer?.release()
        ringtoneAdapter?.release()
    }

    /**
     * The first press only arms the flag and shows a hint; a second press within 1500 ms finishes
     * the activity.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }

        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, resources.getString(R.string.click_to_exit), Toast.LENGTH_SHORT).show()

        // Clears the flag after 1500 ms so a later single press shows the hint again.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 1500)
    }
}
