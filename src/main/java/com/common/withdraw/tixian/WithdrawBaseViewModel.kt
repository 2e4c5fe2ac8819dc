package com.common.withdraw.tixian

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garrilix.common.network.request
import unnamed.LoadingDialogHelper
import java.lang.ref.WeakReference

/** bindType: the bound account (0 none, 1 other, 2 pay account); payStatus: 0 before the first payout, 1 after. */
class WithdrawInfoBean(
    val amount: String?,
    val isBig: Boolean,
    val bigVerifyContent: String?,
    val payStatus: Int,
    var bindType: Int
)

/** The withdraw steps: info, big-amount verification, account binding and payout. */
open class WithdrawBaseViewModel : ViewModel() {
    val amount = MutableLiveData<String>()
    private var info: WithdrawInfoBean? = null
    private var verified = false
    private var verifyShown = false
    private var lastPayStatus = -1
    private var activity = WeakReference<Activity>(null)

    private val payBind = MutableLiveData<Int>()
    private val bigVerify = MutableLiveData<Unit>()
    private val confirm = MutableLiveData<Unit>()
    private val ignored = MutableLiveData<Unit>()
    private val pay = MutableLiveData<Unit>()
    private val success = MutableLiveData<String?>()

    fun payBindEvent(): LiveData<Int> = payBind
    fun bigVerifyEvent(): LiveData<Unit> = bigVerify
    fun confirmEvent(): LiveData<Unit> = confirm
    fun ignoredEvent(): LiveData<Unit> = ignored
    fun payEvent(): LiveData<Unit> = pay

    /** The amount paid out. */
    fun successDialogEvent(): LiveData<String?> = success

    /** The payStatus of the last payout: 0 the first one, 1 a later one. */
    fun successDialogType() = lastPayStatus

    fun withdrawInfo() = info
    fun payStatus() = info?.payStatus ?: -1
    fun hasVerified() = verified

    fun verifyPass() {
        verified = true
    }

    fun setVerifyShown(shown: Boolean) {
        verifyShown = shown
    }

    fun attachActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    /** Loads the withdraw info; a big amount not yet asked about fires bigVerifyEvent. */
    fun loadInfo() = viewModelScope.request<WithdrawInfoBean>("withdraw/info") {
        info = it
        amount.value = it?.amount
        if (it?.isBig == true && !verifyShown) bigVerify.value = Unit
    }

    fun confirm() {
        confirm.value = Unit
    }

    fun onPermissionsGranted() {
        if (info?.bindType == 0) payBind.value = 0 else pay.value = Unit
    }

    fun bindPayAccount() = bind(2)
    fun bindOtherPay() = bind(1)

    private fun bind(type: Int) = viewModelScope.request<Any>("withdraw/bind?type=$type") {
        info?.bindType = type
        pay.value = Unit
    }

    fun submitWithdrawFirst(info: WithdrawInfoBean?) = submit(info, 1)
    fun submitWithdraw(info: WithdrawInfoBean?) = submit(info, 0)

    private fun submit(info: WithdrawInfoBean?, first: Int) {
        info ?: return
        activity.get()?.let { LoadingDialogHelper.show(it, "提现中") }
        viewModelScope.request<Map<String, String>>("withdraw/submit?first=$first", done = { LoadingDialogHelper.dismiss() }) {
            lastPayStatus = info.payStatus
            success.value = it?.get("amount")
        }
    }
}
