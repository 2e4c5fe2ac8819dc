package com.common.withdraw.tixian

import android.os.Bundle
import com.common.withdraw.R
import com.garrilix.common.helper.ToastHelper
import com.garrilix.feed.databinding.DialogWithdrawBinding
import me.hgj.jetpackmvvm.network.manager.NetState

/** The full-screen withdraw dialog: the server's amount, confirm and close. */
class WithdrawDialogFragment : BaseWithdrawDialogFragment<WithdrawBaseViewModel, DialogWithdrawBinding>() {
    override fun layoutId() = R.layout.dialog_withdraw

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        mDatabind.vm = mViewModel
        mDatabind.ivClose.setOnClickListener { onDismiss() }
    }

    override fun createObserver() {
        super.createObserver()
        mViewModel.successDialogEvent().observe(this) {
            ToastHelper.show("提现成功，${it}元已到账")
            onDismiss(it)
        }
    }

    override fun initData() {
        mViewModel.loadInfo()
    }

    /** Back online: the amount is loaded again. */
    override fun onNetworkStateChanged(netState: NetState) {
        if (netState.isSuccess) mViewModel.loadInfo()
    }
}
