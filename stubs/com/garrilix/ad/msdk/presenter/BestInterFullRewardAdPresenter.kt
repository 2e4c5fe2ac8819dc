// Stand-in for the ad SDK's presenter of interstitial, full-screen and reward ads: it shows no real
// ad and reports the ad closed to its callback at once.
package com.garrilix.ad.msdk.presenter

import android.app.Activity

interface AdCallback {
    fun onAdClosed()
}

class BestInterFullRewardAdPresenter private constructor() {
    /** The params of the ads shown so far, oldest first. */
    val shownAds = mutableListOf<Map<String, Any>>()

    fun showAd(activity: Activity, params: Map<String, Any>, callback: AdCallback) {
        shownAds += params
        callback.onAdClosed()
    }

    companion object {
        private val instance = BestInterFullRewardAdPresenter()

        fun getInstance(activity: Activity) = instance
    }
}
