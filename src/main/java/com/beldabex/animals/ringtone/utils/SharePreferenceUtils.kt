/*
 * Wraps the private "AnimalsRingtone" preferences file. It stores default sound URIs as strings
 * under caller-given keys, plus one flag marking that they were saved. getRingtoneDefault only
 * succeeds for a key that setRingtoneDefault already wrote, so the flag lets callers check first.
 */
package com.beldabex.animals.ringtone.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

class SharePreferenceUtils(context: Context) {
    private val SHARE_NAME = "AnimalsRingtone"
    private var preferences: SharedPreferences? = null
    init {
        preferences = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE)
    }

    fun setRingtoneDefault(key: String, uri: Uri){
        preferences!!.edit().putString(key, uri.toString()).apply()
    }

    fun getRingtoneDefault(key: String): String{
        // Throws NullPointerException if nothing has been stored under key.
        return preferences!!.getString(key, null)!!
    }

    fun saveRingtoneDefault(){
        preferences!!.edit().putBoolean(Const.KEY_SHARE_IS_SAVE_RINGTONE_DEFAULT, true).apply()
    }

    fun isSaveRingtoneDefault(): Boolean{
        // Reads false until saveRingtoneDefault has run once; nothing here ever clears it.
        return preferences!!.getBoolean(Const.KEY_SHARE_IS_SAVE_RINGTONE_DEFAULT, false)
    }

}
