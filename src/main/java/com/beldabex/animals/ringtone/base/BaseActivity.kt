/*
 * Base activity for screens that share the Calligraphy font and a primary-colored status bar.
 * attachBaseContext wraps the incoming context so that inflated text views pick up the default
 * font path set in MyApplication. onCreate then clears the translucent flag so that the status bar
 * color set next is actually drawn.
 */
package com.beldabex.animals.ringtone.base

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.beldabex.animals.ringtone.R
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

open class BaseActivity : AppCompatActivity(){
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
    }
}
