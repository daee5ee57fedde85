/*
 * Callbacks for four menu actions, each given the chosen item's position.
 */
package com.beldabex.animals.ringtone.interfaces

interface IMenuClickListener {
    fun onRingtoneClick(position: Int)
    fun onContactClick(position: Int)
    fun onSMSClick(position: Int)
    fun onAlarmClick(position: Int)
}
