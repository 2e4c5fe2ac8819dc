package com.garrilix.feed.chat_group.ui.dialog

import android.app.Activity
import android.app.AlertDialog

/** Tells how many more videos the cash payout needs, and how many payouts are left today. */
object ChatGroupMoneyWithdrawTipDialog {
    fun show(activity: Activity, videoLeft: Int, syDkNum: Int) {
        AlertDialog.Builder(activity)
            .setMessage("再观看${videoLeft}个视频即可获得现金打款，今日剩余${syDkNum}次打款机会")
            .setPositiveButton("知道了", null)
            .show()
    }
}
