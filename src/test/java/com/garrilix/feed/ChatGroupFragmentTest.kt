/*
 * Robolectric tests that drive the chat group page against AppTest's StubServer: each opens a
 * group from MainActivity, taps views or posts events, moves the main looper on, and checks list
 * items, toasts, dialogs, shown ad ids and the server's state. Server fields are set before
 * openGroup so the first page load already uses them. Blocks under synchronized(server) hold the
 * server object's lock so that, as with openGroup, replies come only after the block's clicks.
 */
package com.garrilix.feed

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.common.withdraw.tixian.WithdrawDialogFragment
import com.garrilix.ad.msdk.presenter.BestInterFullRewardAdPresenter
import com.garrilix.common.event.ChatGroupFinishEvent
import com.garrilix.common.network.Status
import com.garrilix.feed.chat_group.bean.MessageLeftADBean
import com.garrilix.feed.chat_group.bean.MessageLeftRedEnvelopeBean
import com.garrilix.feed.chat_group.bean.MessageRightTextBean
import com.garrilix.feed.chat_group.ui.fragment.ChatGroupFragment
import com.garrilix.feed.ui.fragment.NineLotteryFragment
import com.garrilix.mvvm.ui.BaseReplaceFragmentActivity
import me.drakeet.multitype.MultiTypeAdapter
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.math.BigDecimal
import java.time.Duration
import unnamed.AdTypes

class ChatGroupFragmentTest : AppTest() {
    private lateinit var page: BaseReplaceFragmentActivity
    private lateinit var chat: ChatGroupFragment
    /**
     * Ids of the ads the presenter has shown, in order; tests compare the tail or the change in
     * size, not the whole list.
     */
    private val ads get() = BestInterFullRewardAdPresenter.getInstance(page).shownAds.map { it["id"] }
    private val items get() = (chat.mDatabind.rvMessage.adapter as MultiTypeAdapter).items
    private fun envelopes() = items.filterIsInstance<MessageLeftRedEnvelopeBean>()
    /**
     * First envelope of a type and ad_status, e.g. envelope(2, 1) is the first type-2 envelope
     * with ad_status 1; throws if none is listed.
     */
    private fun envelope(hbType: Int, adStatus: Int = 0) = envelopes().first { it.hb_type == hbType && it.ad_status == adStatus }
    private fun text(id: Int) = page.findViewById<TextView>(id).text.toString()
    /**
     * Moves the main looper's clock on and runs tasks that fall due, e.g. idle(2.9) advances 2900
     * ms; idle() runs only what is due now.
     */
    private fun idle(seconds: Double = 0.0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

    /** Opens the group from MainActivity; the server answers once the page is on screen, as over a real network. */
    private fun openGroup(type: Int) {
        val main = startMain()
        // Types 1 to 3 pick the button by index, so type 2 clicks 福利红包群.
        main.window.decorView.click(listOf("新人红包群", "福利红包群", "拼手速红包群")[type - 1])
        // Launching under the server's lock lets the page send its first request, answered only
        // once launch has returned.
        page = synchronized(server) { follow(main, BaseReplaceFragmentActivity::class.java) }
        chat = page.supportFragmentManager.fragments.single() as ChatGroupFragment
        idleUntil { chat.mViewModel.pageResult.value?.status == Status.SUCCESS }
    }

    private fun tap(envelope: MessageLeftRedEnvelopeBean) {
        val list = chat.mDatabind.rvMessage
        val position = items.indexOf(envelope)
        // The row may be off screen; scrolling first gives it a bound holder to click.
        list.scrollToPosition(position)
        idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.llRedEnvelope).performClick()
        idle()
    }

    private fun latestAlert(title: String? = null): AlertDialog {
        // Waits for a showing AlertDialog whose title starts with the given text, or any showing
        // one when title is null.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && (title == null || shadowOf(it).title.startsWith(title)) } == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun press(button: Int, title: String? = null) {
        latestAlert(title).getButton(button).performClick()
        idle()
    }

    /** Takes the money on the result page and hands the result back to the chat group. */
    private fun takeOnResultPage(): String {
        var request: Intent? = null
        idleUntil {
            // requestCode -1 marks a plain start, so this waits for a start made for a result, the
            // result page.
            request = shadowOf(page).nextStartedActivityForResult?.takeIf { it.requestCode != -1 }?.intent
            request != null
        }
        // Robolectric starts no activity by itself, so the result page is launched here from the
        // captured intent.
        val result = launch(BaseReplaceFragmentActivity::class.java, request)
        result.window.decorView.click("收下")
        // Hands the result page's code and intent back to the chat page as the system would on
        // return.
        shadowOf(page).receiveResult(request, shadowOf(result).resultCode, shadowOf(result).resultIntent)
        idle()
        // The amount taken, which tests compare with the balance and the arrival dialog's title.
        return shadowOf(result).resultIntent.getStringExtra("chat_group_get_money")!!
    }

    /**
     * Balance text must match the server's balance and that balance must be above zero, e.g.
     * 余额：0.35元 for 0.35.
     */
    private fun assertMoneyRefreshed() = idleUntil { text(R.id.tvMoney) == "余额：${server.money.toPlainString()}元" && server.money.signum() > 0 }

    @Test
    fun opensOnlyThroughJumpHelperAndRequestsPageOnResume() {
        val main = startMain()
        BaseReplaceFragmentActivity.start(ChatGroupFragment().apply { arguments = bundleOf("chat_group_type" to 2) }, main)
        // A page started directly with arguments throws IllegalAccessError when launched; the
        // group's button works.
        assertThrows(IllegalAccessError::class.java) { follow(main, BaseReplaceFragmentActivity::class.java) }
        openGroup(2)
        assertEquals("福利红包群(500)", text(R.id.tvTitle))
    }

    @Test
    fun loadedPageShowsMoneyProgressMessagesRunOutAndDailyInterstitialOnce() {
        server.money = BigDecimal("1.20")
        server.userVideoNum = 1
        server.redsPerDay = 3
        openGroup(2)
        assertEquals("余额：1.20元", text(R.id.tvMoney))
        assertEquals("1/3", text(R.id.tvProgress))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.includeMoneyWithdrawProgress).visibility)
        assertEquals(6, items.size)
        idleUntil { page.window.decorView.find("领取红包") != null && page.window.decorView.find("恭喜发财，大吉大利") != null }
        assertEquals(page.getString(R.string.chat_group_tip_red_run_out), ShadowToast.getTextOfLatestToast())
        // The day's interstitial, id 10014, is the last ad shown.
        assertEquals(listOf(10014), ads.takeLast(1))

        val shown = ads.size
        server.syDkNum = 0
        openGroup(2)
        assertEquals(shown, ads.size)
        assertEquals(View.GONE, page.findViewById<View>(R.id.includeMoneyWithdrawProgress).visibility)
    }

    @Test
    fun emptyFirstPageLoadsAndRandomMessagesFollow() {
        // With seed off the stub starts with no messages, so the first page is empty.
        server.seed = false
        openGroup(2)
        assertEquals(0, items.size)
        // Five seconds on, a random message arrives as the only item.
        idle(5.0)
        idleUntil { items.size == 1 }
    }

    @Test
    fun recreatedPageKeepsItsGroup() {
        openGroup(2)
        val controller = controllerOf(page)
        // recreate restores the fragment from saved state, and its title must survive that.
        page = controller.recreate().get() as BaseReplaceFragmentActivity
        idleUntil { text(R.id.tvTitle) == "福利红包群(500)" }
    }

    @Test
    fun failedLoadShowsErrorAndReloadsAndInputWaitsForPage() {
        val main = startMain()
        // An unknown base path makes the load fail; the page shows the stub's 接口不存在 text.
        System.setProperty("api.base.url", baseUrl + "down/")
        main.window.decorView.click("福利红包群")
        page = follow(main, BaseReplaceFragmentActivity::class.java)
        chat = page.supportFragmentManager.fragments.single() as ChatGroupFragment
        idleUntil { text(R.id.tvState).startsWith("接口不存在") }
        page.findViewById<View>(R.id.includeInput).performClick()
        assertEquals("请耐心等待页面数据加载完成！", ShadowToast.getTextOfLatestToast())

        System.setProperty("api.base.url", baseUrl)
        // With the base URL restored, tapping the state text reloads the six messages.
        page.findViewById<View>(R.id.tvState).performClick()
        idleUntil { page.findViewById<View>(R.id.tvState).visibility == View.GONE && items.size == 6 }
    }

    @Test
    fun pullToRefreshLoadsOlderMessagesBeforeTheList() {
        openGroup(2)
        val first = items.first()
        val refresh = chat.mDatabind.refreshLayout
        // SwipeRefreshLayout keeps its listener in a non-public field, so the refresh is fired
        // through reflection instead of a swipe.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh).let { (it as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        assertEquals(View.GONE, page.findViewById<View>(R.id.tvState).visibility)
        idleUntil { items.size == 9 }
        // Three older messages go in front, moving the old first item from 0 to 3.
        assertEquals(3, items.indexOf(first))
    }

    @Test
    fun randomMessagesArriveAndNewEnvelopeRunsOutThePreviousOne() {
        server.envelopeChance = 1.0
        openGroup(2)
        val first = envelopes().first()
        idle(5.0)
        idleUntil { items.size == 7 }
        // The new envelope runs out the earlier one: status 5, shown as 已领完.
        assertEquals(5, first.hb_status)
        assertEquals(1, envelopes().last().hb_status)
        idleUntil { page.window.decorView.find("已领完") != null }
        tap(first)
        press(BUTTON_POSITIVE)
        idleUntil { ShadowToast.getTextOfLatestToast() == "该红包已领完" }
        assertEquals(BigDecimal("0.00"), server.money)
    }

    @Test
    fun feedMessageFollowsAppearAdMsgNumInsertedMessages() {
        server.envelopeChance = 0.0
        server.appearAdMsgNum = 2
        // The feed message waits for two inserted messages: after the first random one no ad item
        // exists, and it only appears after the second.
        server.adMsgRate = 1
        openGroup(2)
        idle(1.0)
        idleUntil { items.size == 7 }
        assertTrue(items.none { it is MessageLeftADBean })
        idle(1.0)
        idleUntil { items.last() is MessageLeftADBean }
    }

    @Test
    fun feedMessageGoesRightAfterTheMessageThatReachedTheCount() {
        server.envelopeChance = 0.0
        server.appearAdMsgNum = 2
        openGroup(2)
        // Under the lock all three sends go out before any reply or the feed message comes back.
        synchronized(server) {
            for (msg in listOf("a", "b", "c")) {
                chat.mViewModel.inputContent.value = msg
                page.findViewById<View>(R.id.ivSend).performClick()
                idle(1.0)
            }
        }
        idleUntil { items.size == 13 }
        // Six seeded items, then a and b at 6 and 7; b reaches the count of 2, so the ad lands at
        // 8, ahead of c and the three replies.
        assertTrue(items[8] is MessageLeftADBean)
    }

    @Test
    fun sendShowsOwnBubbleAndServerReplyAndEmptyTextIsRefused() {
        server.envelopeChance = 0.0
        openGroup(2)
        page.findViewById<View>(R.id.ivSend).performClick()
        assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast())

        idle(1.0)
        page.findViewById<View>(R.id.includeInput).performClick()
        popup()!!.findViewById<EditText>(R.id.etInput).setText("大家好")
        assertTrue(page.findViewById<View>(R.id.ivSend).isActivated)
        // Under the lock the own bubble is read before the server's reply can be appended after
        // it.
        val mine = synchronized(server) {
            popup()!!.findViewById<View>(R.id.tvSend).performClick()
            items.last() as MessageRightTextBean
        }
        assertEquals("大家好" to "我", mine.msg to mine.name)
        idleUntil { items.size == 8 && page.window.decorView.find("大家好") != null }
    }

    @Test
    fun normalEnvelopeGoesThroughAdAndResultPageThenArrivesAndInterstitialEveryReturn() {
        server.cpadRewardRunView = 1
        openGroup(2)
        tap(envelope(1))
        press(BUTTON_POSITIVE, null)
        val money = takeOnResultPage()
        assertEquals(2, envelope(1).hb_status)
        // The balance starts at zero here, so after the claim it equals the amount taken.
        assertEquals(BigDecimal(money), server.money)
        assertEquals(1, server.opens)
        press(BUTTON_POSITIVE, "红包已到账 +${money}元")
        assertMoneyRefreshed()
        // The reward ad before the claim, then id 10015 once back on the chat page.
        assertEquals(listOf(AdTypes.RED_PACKET_REWARD, 10015), ads.takeLast(2))
    }

    @Test
    fun smallEnvelopesArriveInPlaceAndInterstitialFollowsXehbRate() {
        server.xehbNum = 2
        server.totalNum = 0
        openGroup(2)
        tap(envelope(2, 0))
        press(BUTTON_POSITIVE, "红包已到账")
        assertMoneyRefreshed()
        assertEquals(AdTypes.SMALL_RED_PACKET_CPAD, ads.last())

        tap(envelope(2, 1))
        assertEquals("观看5s广告即可到账", shadowOf(latestAlert()).message)
        press(BUTTON_POSITIVE)
        // The arrival dialog's neutral button opens the withdraw dialog as the fragment's only
        // child.
        press(BUTTON_NEUTRAL, "红包已到账")
        assertEquals(AdTypes.RED_PACKET_REWARD, ads.last())
        assertTrue(chat.childFragmentManager.fragments.single() is WithdrawDialogFragment)
    }

    @Test
    fun unclaimableEnvelopesAreToasted() {
        openGroup(2)
        // The first claim is still unanswered under the lock, so the second tap is refused as in
        // progress.
        synchronized(server) {
            tap(envelope(2, 0))
            tap(envelope(2, 1))
        }
        assertEquals("该红包领取中，请勿重复领取！", ShadowToast.getTextOfLatestToast())
        press(BUTTON_POSITIVE, "红包已到账")
        tap(envelope(2, 0))
        assertEquals("该红包已领取！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newerEnvelopeIsClaimedUnlessExpired() {
        server.newerHbType = 4
        openGroup(1)
        tap(envelope(4))
        // The newer envelope goes to the result page with no confirmation alert.
        takeOnResultPage()
        assertEquals(2, envelope(4).hb_status)
        assertTrue(server.newer!!.taken)

        // With newerExpire 0 the newer envelope has expired by the tap, which marks it 3 instead
        // of claiming it.
        server.newerExpire = 0
        server.reset()
        openGroup(1)
        tap(envelope(4))
        idleUntil { envelope(4).hb_status == 3 }
        idle(5.0)
        idleUntil { items.size == 5 }
    }

    @Test
    fun expiredClaimRunsOutTheUnclaimedEnvelope() {
        // expireSeconds 0 makes the claim fail as expired, which also runs out the first listed
        // envelope.
        server.expireSeconds = 0
        openGroup(2)
        val first = envelopes().first()
        tap(envelope(2, 0))
        idleUntil { first.hb_status == 5 }
        assertEquals("红包已过期", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun groupThreeCountsDownThenAppendsNextEnvelopeUntilRunOut() {
        server.group3Expire = 1
        server.redsPerDay = 2
        openGroup(3)
        // Group 3 opens with one envelope, gets the next after the countdown, then toasts that the
        // day's envelopes are used up.
        assertEquals(1, envelopes().size)
        idleUntil { envelopes().size == 2 }
        idleUntil { ShadowToast.getTextOfLatestToast() == page.getString(R.string.chat_group_tip_red_run_out) }
    }

    @Test
    fun withdrawButtonPaysOutAndRefreshesMoney() {
        server.totalNum = 0
        server.bindType = 2
        server.money = BigDecimal("0.80")
        openGroup(2)
        shadowOf(page.application).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
        page.findViewById<View>(R.id.btnWithdraw).performClick()
        idle()
        val dialog = chat.childFragmentManager.fragments.single() as WithdrawDialogFragment
        idleUntil { dialog.view?.findViewById<TextView>(R.id.tvAmount)?.text == "0.80" }
        dialog.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        // Confirming pays it all out: the balance reads 0.00 and the dialog is gone.
        idleUntil { text(R.id.tvMoney) == "余额：0.00元" && !dialog.isAdded }
    }

    @Test
    fun videoWithdrawNeedsPayoutsTaskAndVideosThenDraws() {
        for ((setup, tip) in listOf<Pair<() -> Unit, String>>(
            { server.syDkNum = 0 } to "今日打款机会已用完，请明日再来！",
            { server.syDkNum = 2; server.videoNum = 0 } to "暂无现金打款任务！"
        )) {
            setup()
            idle(1.0)
            openGroup(2)
            page.findViewById<View>(R.id.btnVideoWithdraw).performClick()
            assertEquals(tip, ShadowToast.getTextOfLatestToast())
        }
        server.videoNum = 3
        server.userVideoNum = 1
        idle(1.0)
        openGroup(2)
        page.findViewById<View>(R.id.btnVideoWithdraw).performClick()
        // 3 videos needed and 1 watched leave 2 to watch; syDkNum 2, still set from the loop,
        // gives 2 payouts left.
        assertEquals("再观看2个视频即可获得现金打款，今日剩余2次打款机会", shadowOf(latestAlert()).message)

        server.userVideoNum = 3
        idle(1.0)
        openGroup(2)
        page.findViewById<View>(R.id.btnVideoWithdraw).performClick()
        idle()
        // With all videos watched the button opens the nine-cell lottery in the activity's
        // fragment manager.
        val lottery = page.supportFragmentManager.fragments.filterIsInstance<NineLotteryFragment>().single()
        idleUntil { lottery.requireDialog().window!!.decorView.find("5.00元") != null }
        lottery.requireDialog().window!!.decorView.click("抽奖")
        assertMoneyRefreshed()
        // A draw uses one payout and clears watched videos: syDkNum 2 to 1, userVideoNum 3 to 0.
        assertEquals(1 to 0, server.syDkNum to server.userVideoNum)
    }

    @Test
    fun finishEventClaimsOnlyForThisPageOnceIn800Ms() {
        openGroup(2)
        tap(envelope(1))
        val bus = EventBus.getDefault()
        // hashCode() + 1 matches no open page, so this event starts no claim.
        bus.post(ChatGroupFinishEvent(chat.hashCode() + 1, 24002, 10001, null))
        assertFalse(chat.mViewModel.isRedTaking())
        // The event carrying this fragment's hash code claims the tapped envelope.
        bus.post(ChatGroupFinishEvent(chat.hashCode(), 24002, 10003, null))
        idleUntil { envelope(1).hb_status == 2 }
        val toasts = ShadowToast.shownToastCount()
        bus.post(ChatGroupFinishEvent(chat.hashCode(), 24002, 10001, null))
        // A repeat within 800 ms is dropped, with no toast.
        assertEquals(toasts, ShadowToast.shownToastCount())
        idle(1.0)
        bus.post(ChatGroupFinishEvent(chat.hashCode(), 24002, 10001, null))
        // After a second it is handled again and refused as already claimed.
        assertEquals("该红包已领取！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun networkChangeLoadsPendingNextEnvelopeInGroupThree() {
        server.group3Expire = 1
        openGroup(3)
        val controller = controllerOf(page)
        // Stopped for 1.5 s, past the one-second countdown; back on screen the next envelope is
        // still missing.
        controller.pause().stop()
        Thread.sleep(1500)
        controller.start().resume()
        idle()
        assertEquals(1, envelopes().size)
        page.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleUntil { envelopes().size == 2 }

        System.setProperty("api.base.url", baseUrl + "down/")
        // With the path broken the next request fails with a toast, and the view model posts null.
        idleUntil { ShadowToast.getTextOfLatestToast() == "接口不存在: down/chat_group/next_red" }
        System.setProperty("api.base.url", baseUrl)
        idle(1.0)
        page.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleUntil { envelopes().size == 3 }
    }

    @Test
    fun touchStopsAutoScrollUntilStaticOperTimeAfterRelease() {
        openGroup(2)
        val canAutoScroll = ChatGroupFragment::class.java.getDeclaredField("canAutoScroll").apply { isAccessible = true }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A press and release on the list stops auto scroll.
            chat.mDatabind.rvMessage.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
        }
        idle(2.9)
        assertFalse(canAutoScroll.getBoolean(chat))
        idle(0.2)
        // It stays off at 2.9 s after release and is back on by 3.1 s.
        assertTrue(canAutoScroll.getBoolean(chat))
    }

    @Test
    fun backButtonFinishes() {
        openGroup(2)
        page.findViewById<View>(R.id.tvBack).performClick()
        assertTrue(page.isFinishing)
    }
}
