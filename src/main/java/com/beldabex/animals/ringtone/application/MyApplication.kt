/*
 * Initializes the Audience Network ads SDK and sets a default Calligraphy font from assets for the
 * whole app when the process starts.
 */
package com.beldabex.animals.ringtone.application

import android.app.Application
import com.facebook.ads.AudienceNetworkAds
import com.beldabex.animals.ringtone.R
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AudienceNetworkAds.initialize(this)
        CalligraphyConfig.initDefault(CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/ProductSans_Light.ttf")
            .setFontAttrId(R.attr.fontPath)
            .build()
        )
    }

}
