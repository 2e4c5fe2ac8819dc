package com.garrilix.common.dialog

import android.app.Activity
import android.app.AlertDialog
import unnamed.AdHelper
import unnamed.AdTypes

/** Asks to watch an ad; the right button plays it and then calls rightTransformListener. */
object ADTransitionDialog {
    fun show(activity: Activity, rightTransformListener: () -> Unit) =
        showWithTip(activity, "观看广告后即可领取红包", rightTransformListener)

    fun showWithTip(activity: Activity, tip: String, rightTransformListener: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(tip)
            .setNegativeButton("取消", null)
            .setPositiveButton("看广告领取") { _, _ ->
                AdHelper.showAd(activity, AdTypes.RED_PACKET_REWARD, rightTransformListener)
            }
            .show()
    }
}
