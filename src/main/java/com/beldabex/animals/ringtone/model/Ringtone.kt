/*
 * Plain mutable holder for one entry; a field the JSON object lacks stays null.
 */
package com.beldabex.animals.ringtone.model

/**
 * One catalogue entry; Gson fills it from an object of the "data" array. type lists the labels the
 * entry belongs to, e.g. "Birds, Wild animals".
 */
class Ringtone {
    var name: String? = null
    var type: String? = null
}
