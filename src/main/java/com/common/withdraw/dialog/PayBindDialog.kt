package com.common.withdraw.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import com.common.withdraw.R
import com.lxj.xpopup.core.BasePopupView

/**
 * Lets the user bind a payout account. [type] is the account bound now (0: none); the callback gets
 * 2 for the pay account and 1 for the other one.
 */
class PayBindDialog(context: Context, private val type: Int, private val onChoose: (Int) -> Unit) : BasePopupView(context) {
    override fun getImplLayoutId() = R.layout.dialog_pay_bind

    override fun onCreate() {
        findViewById<TextView>(R.id.tvBindTitle).text = if (type == 0) "请先绑定提现账户" else "更换提现账户"
        findViewById<View>(R.id.btnPayAccount).setOnClickListener { choose(2) }
        findViewById<View>(R.id.btnOtherAccount).setOnClickListener { choose(1) }
    }

    private fun choose(account: Int) {
        dismiss()
        onChoose(account)
    }
}
