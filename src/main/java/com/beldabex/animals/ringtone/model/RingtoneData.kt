/*
 * Gson model whose ringtone list is read from the JSON key "data".
 */
package com.beldabex.animals.ringtone.model

import com.google.gson.annotations.SerializedName

class RingtoneData {

    @SerializedName("data")
    var ringtone: ArrayList<Ringtone>? = null
}
