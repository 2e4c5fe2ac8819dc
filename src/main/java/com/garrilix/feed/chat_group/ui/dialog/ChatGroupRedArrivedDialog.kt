package com.garrilix.feed.chat_group.ui.dialog

import android.app.Activity
import android.app.AlertDialog
import android.view.Gravity

/**
 * The envelope's money has arrived: shown at the money region's top, with the money before it.
 * Confirm runs confirmCallback; withdraw runs it and then withdrawCallback.
 */
object ChatGroupRedArrivedDialog {
    fun show(
        activity: Activity,
        userMoney: String,
        getMoney: String,
        moneyRegionTop: Int,
        confirmCallback: () -> Unit,
        withdrawCallback: () -> Unit
    ) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle("红包已到账 +${getMoney}元")
            .setMessage("原余额${userMoney}元")
            .setCancelable(false)
            .setPositiveButton("开心收下") { _, _ -> confirmCallback() }
            .setNeutralButton("去提现") { _, _ ->
                confirmCallback()
                withdrawCallback()
            }
            .create()
        dialog.window?.attributes = dialog.window?.attributes?.apply {
            gravity = Gravity.TOP
            y = moneyRegionTop
        }
        dialog.show()
    }
}
