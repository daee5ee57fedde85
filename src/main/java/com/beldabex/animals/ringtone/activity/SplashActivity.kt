/*
 * On launch, checks for a network connection. When online, it stores the device's default
 * ringtone, notification and alarm sounds in preferences, but only while the saved flag is unset.
 * It then opens MainActivity after a delay. When offline, it shows a dialog whose buttons either
 * run the same check again or close the screen. Pending launch callbacks are dropped in onDestroy,
 * and back presses are ignored while isCanBack is false, which is its starting value.
 */
package com.beldabex.animals.ringtone.activity

import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler

import com.beldabex.animals.ringtone.R
import com.beldabex.animals.ringtone.base.BaseActivity
import com.beldabex.animals.ringtone.utils.Const
import com.beldabex.animals.ringtone.utils.SharePreferenceUtils
import com.beldabex.animals.ringtone.utils.Utils

class SplashActivity : BaseActivity() {
    private var isCanBack = false
    /**
     * Holds the delayed launch so that onDestroy can cancel it before it fires.
     */
    private val handler = Handler()
    private lateinit var sharePreferenceUtils: SharePreferenceUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)
        sharePreferenceUtils = SharePreferenceUtils(this)

        initData()
    }

    private fun initData() {
        if (Utils.networkIsAvailable(this)) {
            // The three defaults are read and stored only while isSaveRingtoneDefault() reports
            // false.
            if (!sharePreferenceUtils.isSaveRingtoneDefault()) {
                val ringtoneDefault = Utils.getRingtoneDefault(this, RingtoneManager.TYPE_RINGTONE)
                val notificationDefault = Utils.getRingtoneDefault(this, RingtoneManager.TYPE_NOTIFICATION)
                val alarmDefault = Utils.getRingtoneDefault(this, RingtoneManager.TYPE_ALARM)

                sharePreferenceUtils.setRingtoneDefault(Const.KEY_SHARE_RINGTONE_DEFAULT, ringtoneDefault)
                sharePreferenceUtils.setRingtoneDefault(Const.KEY_SHARE_NOTIFICATION_DEFAULT, notificationDefault)
                sharePreferenceUtils.setRingtoneDefault(Const.KEY_SHARE_ALARM_DEFAULT, alarmDefault)

                // The flag is written after all three values, so if an earlier step throws, the
                // flag stays unset and the capture is tried again on the next launch.
                sharePreferenceUtils.saveRingtoneDefault()
            }
            // Opens MainActivity after 2000 ms, unless this activity is destroyed first. It is not
            // finished here: noHistory in the manifest finishes it once MainActivity covers it, so
            // back there leaves the app.
            handler.postDelayed({
                val intent = Intent(this@SplashActivity, MainActivity::class.java)
                startActivity(intent)
            }, 2000)

        } else {
            val title = resources.getString(R.string.error)
            val msg = resources.getString(R.string.network_error)
            val okText = resources.getString(R.string.try_again)
            val cancelText = resources.getString(R.string.exit)

            // Try-again calls initData again, which checks the network afresh and may show this
            // dialog once more.
            Utils.showAlertDialog(this, title, msg, okText, cancelText, false,
                DialogInterface.OnClickListener { _, _ -> initData() },
                DialogInterface.OnClickListener { _, _ -> finish() })
        }
    }

    override fun onDestroy() {
        // A null token removes every pending callback, so MainActivity is not started after this
        // screen is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (isCanBack) {
            super.onBackPressed()
        }
    }
}
