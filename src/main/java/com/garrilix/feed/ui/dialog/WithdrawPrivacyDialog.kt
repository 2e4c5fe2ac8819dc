/*
 * A confirmation popup built on XPopup's BasePopupView with the dialog_withdraw_privacy layout:
 * the cancel view only closes it, while the confirm view closes it and then runs the callback.
 */
package com.garrilix.feed.ui.dialog

import android.content.Context
import android.view.View
import com.garrilix.feed.R
import com.lxj.xpopup.core.BasePopupView

/** Asks before withdrawing the privacy consent; confirm runs [onConfirm]. */
class WithdrawPrivacyDialog(context: Context, private val onConfirm: () -> Unit) : BasePopupView(context) {
    override fun getImplLayoutId() = R.layout.dialog_withdraw_privacy

    override fun onCreate() {
        findViewById<View>(R.id.tvCancel).setOnClickListener { dismiss() }
        findViewById<View>(R.id.tvConfirm).setOnClickListener {
            dismiss()
            onConfirm()
        }
    }
}
