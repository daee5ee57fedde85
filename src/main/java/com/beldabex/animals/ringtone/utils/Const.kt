/*
 * Shared constant strings: ad placement IDs and the SharedPreferences keys used for saved default
 * sounds.
 */
package com.beldabex.animals.ringtone.utils

object Const{
    val KEY_AD_BANNER = "YOUR_BANNER_PLACEMENT_ID"
    val KEY_AD_INTERSTITIAL = "YOUR_INTERSTITIAL_PLACEMENT_ID"

    val KEY_SHARE_RINGTONE_DEFAULT = "Ringtone_Default"
    val KEY_SHARE_NOTIFICATION_DEFAULT = "Notification_Default"
    val KEY_SHARE_ALARM_DEFAULT = "Alarm_Default"
    val KEY_SHARE_IS_SAVE_RINGTONE_DEFAULT = "IS_SAVE_RINGTONE_DEFAULT"
}
