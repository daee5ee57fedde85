package com.beldabex.animals.ringtone.adapter

import android.content.Context
import android.widget.ArrayAdapter

/**
 * The toolbar's category spinner: one row per label.
 */
class SpinnerAdapter(context: Context, resource: Int, labels: Array<String>) :
    ArrayAdapter<String>(context, resource, labels)
