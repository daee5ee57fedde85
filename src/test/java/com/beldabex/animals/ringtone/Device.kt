/*
 * Plays the device and the launcher for the Robolectric tests. setUp registers the fake media
 * store and contacts providers, stores a default ringtone, notification and alarm sound, and gives
 * every played sound a one-second length. start runs the splash, follows its handover and keeps
 * the main screen's controller in screen. Other helpers change the network, the write-settings
 * grant, installed apps and permissions partway through a test. The MainActivity extensions reach
 * rows and toolbar items as a user would and always idle the main looper afterwards, so tests see
 * the settled screen.
 */
package com.beldabex.animals.ringtone

import android.app.AppOpsManager
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.beldabex.animals.ringtone.activity.MainActivity
import com.beldabex.animals.ringtone.activity.SplashActivity
import device.ContactsProvider
import device.MediaStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

/**
 * The device's part, done by the host and never by the app: the media store and contacts
 * stand-ins, default sounds, permissions, network, media info; then the launcher's start.
 */
object Device {
    /**
     * Read on each call, because Robolectric builds a new application for every test.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Registers the providers and makes each type's default a row of the media store. */
    fun setUp() {
        // "media" is the authority MediaStore uris use and com.android.contacts is
        // ContactsContract's, so the app's resolver calls reach these fakes.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts")
        // Titles come out as "Default 1", "Default 2" and "Default 4", the values of the three
        // RingtoneManager type constants.
        for (type in listOf(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM)) {
            setDefault(type, "Default $type")
        }
        // Every data source reports a 1000 ms duration and no preparation delay, so a started
        // sound completes after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /**
     * Inserts a new internal audio row and points the type's Settings.System key at it; called
     * again for a type, it adds another row and moves the setting there, which is how tests change
     * a default. type must be one of the three listed below.
     */
    fun setDefault(type: Int, title: String) {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.TITLE, title)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg")
        // The !! holds with RowsProvider, whose insert always returns a uri.
        val uri = app.contentResolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values)!!
        val setting = mapOf(RingtoneManager.TYPE_RINGTONE to Settings.System.RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION to Settings.System.NOTIFICATION_SOUND,
            RingtoneManager.TYPE_ALARM to Settings.System.ALARM_ALERT)[type]
        // RingtoneManager.getActualDefaultRingtoneUri reads this same setting, which is how the
        // tests check defaults.
        Settings.System.putString(app.contentResolver, setting, uri.toString())
    }

    /**
     * Connected gives a Wi-Fi network in state CONNECTED; disconnected leaves no active network at
     * all.
     */
    fun setNetwork(connected: Boolean) {
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
            0, true, NetworkInfo.State.CONNECTED)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(if (connected) info else null)
    }

    /** WRITE_SETTINGS as the system's write-settings screen leaves it; allowed unless a test says not. */
    fun allowWriteSettings(allowed: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)

    /** An app on the device that takes intents like this one. */
    fun install(intent: Intent, packageName: String) {
        val info = ResolveInfo()
        info.activityInfo = ActivityInfo()
        info.activityInfo.packageName = packageName
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, info)
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * Runs the main-looper tasks that fall due within duration, moving the paused looper's clock
     * forward; with the default zero it runs only what is already due.
     */
    fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** The last started main screen, as the system drives its lifecycle. */
    lateinit var screen: ActivityController<MainActivity>

    /** What the launcher does: starts the splash, lets its handover run and starts what it asks for. */
    fun start(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash must have started its next screen within two seconds of looper time.
        idle(Duration.ofSeconds(2))
        // Declared non-null, so a splash that started nothing fails here at once; its intent,
        // extras included, goes to MainActivity unchanged.
        val intent: Intent = shadowOf(splash).nextStartedActivity
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Runs whatever the main screen posted while being created and resumed.
        idle()
        return screen.get()
    }
}

/** The grid's row at position, scrolled into view as a user would. */
fun MainActivity.row(position: Int): View {
    val grid = findViewById<RecyclerView>(R.id.rcv_ringtone)
    // scrollToPosition only requests a layout; idling runs it so the holder exists, and the !!
    // fails the test for a position past the end.
    grid.scrollToPosition(position)
    Device.idle()
    return grid.findViewHolderForAdapterPosition(position)!!.itemView
}

/** The names the grid shows, row by row. */
fun MainActivity.shownNames(): List<String> =
    (0 until findViewById<RecyclerView>(R.id.rcv_ringtone).adapter!!.itemCount)
        .map { row(it).findViewById<TextView>(R.id.tv_name).text.toString() }

/** Picks a label in the toolbar's category spinner. */
fun MainActivity.pick(label: String) {
    // The spinner is the action view of the toolbar's category item; first throws
    // NoSuchElementException when no entry equals label.
    val spinner = findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_category).actionView as Spinner
    spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == label })
    Device.idle()
}

/** Taps one of the row's views, then lets the screen settle. */
fun MainActivity.tap(position: Int, viewId: Int) {
    row(position).findViewById<View>(viewId).performClick()
    Device.idle()
}

/** Chooses a toolbar menu item. */
fun MainActivity.choose(itemId: Int) {
    // Runs the item's action as a tap on it would, with no flags.
    findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(itemId, 0)
    Device.idle()
}
