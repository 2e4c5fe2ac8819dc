/*
 * Tests WithdrawEntryHelper.showWithdrawEntry on a bare FragmentActivity host. Too few opened
 * envelopes get a tip; otherwise a WithdrawDialogFragment loads the amount from the server, binds
 * an account, pays out, asks for verification on large sums and reloads on network changes.
 * openEntry sets server.money and bindType before launching, so each call gets a fresh host and
 * dialog that see those values. refreshed counts the helper's callback across one test, and
 * paidOut checks the toast, server, ad presenter and dialog together.
 */
package com.garrilix.feed

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.common.withdraw.tixian.WithdrawDialogFragment
import com.garrilix.ad.msdk.presenter.BestInterFullRewardAdPresenter
import com.garrilix.feed.helper.WithdrawEntryHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.math.BigDecimal
import java.time.Duration

class WithdrawEntryHelperTest : AppTest() {
    private lateinit var host: FragmentActivity
    private var refreshed = 0

    /** Opens the entry as the chat group does; returns the withdraw dialog once it shows the amount. */
    private fun openEntry(money: String, bindType: Int = 2, totalNum: Int = 3, lqNum: Int = 3): WithdrawDialogFragment? {
        server.money = BigDecimal(money)
        server.bindType = bindType
        host = launch(FragmentActivity::class.java)
        val fragment = Fragment()
        // commitNow attaches the fragment at once, so its childFragmentManager can hold the dialog
        // the helper adds.
        host.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        WithdrawEntryHelper.getInstance().showWithdrawEntry(host, fragment, money.toDouble(), totalNum, lqNum) { refreshed++ }
        shadowOf(Looper.getMainLooper()).idle()
        // No child fragment means the helper took the tip path instead of opening the dialog; the
        // caller then checks the latest AlertDialog.
        val dialog = fragment.childFragmentManager.fragments.singleOrNull() as WithdrawDialogFragment? ?: return null
        idleUntil { dialog.amount() == money }
        return dialog
    }

    private fun WithdrawDialogFragment.amount() = view?.findViewById<TextView>(R.id.tvAmount)?.text.toString()

    private fun WithdrawDialogFragment.confirm() {
        requireView().findViewById<View>(R.id.btnConfirm).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun grantPhone() = shadowOf(host.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)

    /**
     * A payout counts as done when the toast names the amount, the server shows balance 0.00 and
     * payStatus 1, the last ad shown had id 999, and the dialog is removed.
     */
    private fun paidOut(dialog: WithdrawDialogFragment, money: String) {
        idleUntil { ShadowToast.getTextOfLatestToast() == "提现成功，${money}元已到账" }
        assertEquals(BigDecimal("0.00"), server.money)
        assertEquals(1, server.payStatus)
        assertEquals(999, BestInterFullRewardAdPresenter.getInstance(host).shownAds.last()["id"])
        idleUntil { !dialog.isAdded }
    }

    /** An unbound account: confirm, choose [account] in PayBindDialog, and wait for the payout. */
    private fun bindAndPayOut(money: String, account: Int): WithdrawDialogFragment {
        val dialog = openEntry(money, bindType = 0)!!
        grantPhone()
        dialog.confirm()
        // account is a view id in the bind popup; btnOtherAccount ends as bindType 1 and
        // btnPayAccount as bindType 2 in the tests below.
        popup()!!.findViewById<View>(account).performClick()
        paidOut(dialog, money)
        return dialog
    }

    @Test
    fun tipWhenTooFewEnvelopesElseDialogWithServerAmountThatReportsBack() {
        // With totalNum 5 and lqNum 3 the tip asks for 2 more envelopes, which is 5 minus 3, and
        // no dialog fragment is added.
        assertNull(openEntry("3.20", totalNum = 5, lqNum = 3))
        assertEquals("当前余额3.20元，再领取2个红包即可提现", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        val dialog = openEntry("3.20")!!
        dialog.requireDialog().onBackPressed()
        idleUntil { !dialog.isAdded }
        // refreshed is 1 after both the tip and the dialog dismissed with back.
        assertEquals(1, refreshed)
    }

    @Test
    fun unboundAccountIsBoundThroughPayBindDialogThenPaidOut() {
        bindAndPayOut("12.34", R.id.btnOtherAccount)
        assertEquals(1, server.bindType)
        assertEquals(1, refreshed)
    }

    @Test
    fun firstPayoutThenLaterOneWithPhonePermissionDenied() {
        val first = bindAndPayOut("1.50", R.id.btnPayAccount)
        assertEquals(2, server.bindType)
        // successDialogType is 0 for this first payout and 1 for the later one, which still pays
        // out after READ_PHONE_STATE is denied.
        assertEquals(0, first.mViewModel.successDialogType())

        val later = openEntry("2.50")!!
        shadowOf(host.application).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        later.confirm()
        val request = shadowOf(host).lastRequestedPermission
        // Feeds the denial back to the host as the result of the permission request that confirm
        // made.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        paidOut(later, "2.50")
        assertEquals(1, later.mViewModel.successDialogType())
    }

    @Test
    fun bigAmountVerifyPassesOrAsksPhonePermission() {
        val passed = openEntry("88.00")!!
        val verify = ShadowDialog.getLatestDialog()
        // 88.00 opens a verification dialog at once, and verifying sets hasVerified. Closing it
        // instead leaves the flag unset, so confirm shows the dialog again, and verifying there
        // requests READ_PHONE_STATE without setting the flag.
        assertEquals("提现金额较大，需完成身份验证后提现", verify.findViewById<TextView>(R.id.tv_msg).text.toString().trim())
        verify.findViewById<View>(R.id.verify_btn).performClick()
        assertTrue(passed.mViewModel.hasVerified())

        val closed = openEntry("88.00")!!
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.closeIv).performClick()
        assertFalse(closed.mViewModel.hasVerified())
        closed.confirm()
        val verifyOnConfirm: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(verifyOnConfirm.isShowing)
        verifyOnConfirm.findViewById<View>(R.id.verify_btn).performClick()
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(host).lastRequestedPermission.requestedPermissions.single())
        assertFalse(closed.mViewModel.hasVerified())
    }

    @Test
    fun refusedPayoutShowsServerMessageAndKeepsTheBoundAccount() {
        val dialog = openEntry("0.00", bindType = 0)!!
        grantPhone()
        dialog.confirm()
        // With a zero balance the account is still bound, but the payout is refused with the
        // server's message. A second confirm shows no bind popup, keeps the dialog and leaves
        // refreshed at 0.
        popup()!!.findViewById<View>(R.id.btnPayAccount).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "暂无可提现金额" }
        dialog.confirm()
        assertNull(popup())
        assertTrue(dialog.isAdded)
        assertEquals(0, refreshed)
    }

    @Test
    fun networkChangesAfterRegistrationReloadTheAmount() {
        val dialog = openEntry("1.00")!!
        server.money = BigDecimal("2.00")
        // Advancing time without a broadcast leaves 1.00 shown even though the server now holds
        // 2.00; only the CONNECTIVITY_ACTION broadcast afterwards makes the dialog show 2.00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1.00", dialog.amount())
        host.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleUntil { dialog.amount() == "2.00" }
    }
}
