package com.garrilix.feed.helper

import android.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.common.withdraw.tixian.WithdrawDialogFragment

class WithdrawEntryHelper private constructor() {
    /**
     * With fewer envelopes claimed ([lqNum]) than the task needs ([totalNum]) a tip says how many
     * more; otherwise the withdraw dialog opens, and [withdrawCallback] runs when it closes.
     */
    fun showWithdrawEntry(
        activity: FragmentActivity,
        fragment: Fragment,
        money: Double,
        totalNum: Int,
        lqNum: Int,
        withdrawCallback: () -> Unit
    ) {
        if (lqNum < totalNum) {
            AlertDialog.Builder(activity)
                .setMessage("当前余额%.2f元，再领取%d个红包即可提现".format(money, totalNum - lqNum))
                .setPositiveButton("知道了", null)
                .show()
            return
        }
        val dialog = WithdrawDialogFragment()
        dialog.setDismissListener { withdrawCallback() }
        dialog.show(fragment.childFragmentManager, "withdraw")
    }

    companion object {
        private val instance = WithdrawEntryHelper()

        fun getInstance() = instance
    }
}
