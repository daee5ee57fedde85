/*
 * Callbacks that Utils.showRestoreDialog fires, one per restore button.
 */
package com.beldabex.animals.ringtone.interfaces

interface IRestoreClickListener {
    fun onRestoreRingtone()
    fun onRestoreAlarm()
    fun onRestoreNotification()
}
