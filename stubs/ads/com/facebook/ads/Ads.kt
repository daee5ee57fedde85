/*
 * Stand-in for the Audience Network ad SDK (com.facebook.ads), which no registry here serves: only
 * the members the app calls. No ad is fetched. The banner is a plain grey view that shows where an
 * ad goes; an interstitial that is loaded reports onAdLoaded, and show() reports displayed, then
 * dismissed, and leaves it unloaded.
 */
package com.facebook.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

/**
 * Does nothing here; the real initialize sets up the SDK.
 */
object AudienceNetworkAds {
    fun initialize(context: Context) {
    }
}

object AdSettings {
    fun addTestDevice(deviceHash: String) {
    }
}

interface Ad

class AdError(private val errorMessage: String) {
    fun getErrorMessage(): String = errorMessage
}

enum class AdSize(val heightDp: Int) {
    BANNER_HEIGHT_50(50)
}

interface AdListener {
    fun onError(ad: Ad, adError: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

interface InterstitialAdListener : AdListener {
    fun onInterstitialDisplayed(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
}

class AdView(context: Context, placementId: String, adSize: AdSize) : TextView(context), Ad {
    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.DKGRAY)
        minimumHeight = (adSize.heightDp * resources.displayMetrics.density).toInt()
    }

    fun loadAd() {
    }

    fun destroy() {
    }
}

class InterstitialAd(context: Context, placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null
    var isAdLoaded = false
        private set

    fun setAdListener(listener: InterstitialAdListener) {
        this.listener = listener
    }

    /**
     * Succeeds at once, calling onAdLoaded synchronously and never onError; the real loadAd
     * fetches over the network and reports later.
     */
    fun loadAd() {
        isAdLoaded = true
        listener?.onAdLoaded(this)
    }

    fun show(): Boolean {
        if (!isAdLoaded) return false
        isAdLoaded = false
        listener?.onInterstitialDisplayed(this)
        listener?.onInterstitialDismissed(this)
        return true
    }

    fun destroy() {
        isAdLoaded = false
    }
}
