/*
 * Runs a group chat screen with a scrolling list of text, ad and red envelope messages, loaded
 * through ChatGroupViewModel, where the user can send text and claim envelopes. Server data
 * arrives through LiveData observed in createObserver. Each handler turns message beans into list
 * item beans with addMessageToList, adds them to the shared messageList and notifies the
 * MultiTypeAdapter. A claim starts in redEnvelopeListener and goes through an ad dialog or an
 * EventBus finish event to takeCurrentRed or checkNewerRedExpire. The result then shows as an
 * arrival dialog or a result page launched through resultLauncher. Random messages, feed messages
 * and, in group type 3, countdown-driven next envelopes are paced by coroutines and posted
 * runnables, and each request first checks visibility and foreground state.
 */
package com.garrilix.feed.chat_group.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.garrilix.common.bean.chat_group.ChatGroupFeedMessageBean
import com.garrilix.common.bean.chat_group.ChatGroupGetNextRedBean
import com.garrilix.common.bean.chat_group.ChatGroupMessageBackBean
import com.garrilix.common.bean.chat_group.ChatGroupMessageBean
import com.garrilix.common.bean.chat_group.ChatGroupNewerRedExpireBean
import com.garrilix.common.bean.chat_group.ChatGroupPageBean
import com.garrilix.common.bean.chat_group.ChatGroupPageRefreshBean
import com.garrilix.common.bean.chat_group.ChatGroupRandomMessageBean
import com.garrilix.common.bean.chat_group.ChatGroupResultBean
import com.garrilix.common.dialog.ADTransitionDialog
import com.garrilix.common.event.ChatGroupFinishEvent
import com.garrilix.common.helper.ToastHelper
import com.garrilix.common.network.OnReloadListener
import com.garrilix.common.network.Resource
import com.garrilix.common.network.Status
import com.garrilix.feed.R
import com.garrilix.feed.chat_group.bean.MessageLeftADBean
import com.garrilix.feed.chat_group.bean.MessageLeftRedEnvelopeBean
import com.garrilix.feed.chat_group.bean.MessageLeftTextBean
import com.garrilix.feed.chat_group.bean.MessageRightTextBean
import com.garrilix.feed.chat_group.ui.dialog.ChatGroupInputDialog
import com.garrilix.feed.chat_group.ui.dialog.ChatGroupMoneyWithdrawTipDialog
import com.garrilix.feed.chat_group.ui.dialog.ChatGroupRedArrivedDialog
import com.garrilix.feed.databinding.FragmentChatGroupBinding
import com.garrilix.feed.helper.WithdrawEntryHelper
import com.garrilix.feed.ui.fragment.NineLotteryFragment
import com.garrilix.feed.viewmodel.ChatGroupViewModel
import com.garrilix.mvvm.base.BaseVmDbFragment
import com.garrilix.mvvm.ui.BaseReplaceFragmentActivity
import com.lxj.xpopup.core.BasePopupView

import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import me.drakeet.multitype.MultiTypeAdapter
import me.hgj.jetpackmvvm.ext.view.gone
import me.hgj.jetpackmvvm.ext.view.visible

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.ActivityHelper
import unnamed.AdHelper
import unnamed.AdTypes
import unnamed.AppConfigHolder
import unnamed.ClickThrottle
import unnamed.DateHelper
import unnamed.DensityHelper
import unnamed.LoadingDialogHelper
import unnamed.LogUtil
import unnamed.MessageLeftADBinder
import unnamed.MessageLeftRedEnvelopeBinder
import unnamed.MessageLeftTextBinder
import unnamed.MessageRightTextBinder
import unnamed.NetworkChangeReceiver
import unnamed.OnRedEnvelopeClickListener
import unnamed.SpHelper
import unnamed.StatusBarHelper
import unnamed.UserInfoManager
import unnamed.ViewSizeHelper

class ChatGroupFragment : BaseVmDbFragment<ChatGroupViewModel, FragmentChatGroupBinding>() , OnReloadListener {

    /**
     * Set when a result page opens for a newer envelope, or for a non-type-2 envelope in group
     * type 3. onTakeMoneyResult reads and clears it to decide whether the arrival dialog should
     * resume the message flow when confirmed.
     */
    private var pendingRedArrived = false
    /**
     * Last page data taken from pageResult, including the pacing values ad_msg_rate,
     * static_oper_time and appear_ad_msg_num. While it is null, each use falls back to its own
     * default.
     */
    private var pageBean:ChatGroupPageBean? = null
    private var resultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * The one pending delay before a random message request. startOneRandomMessage cancels any
     * earlier job before launching a new one, so repeated calls restart the wait instead of
     * stacking requests.
     */
    private var delayRandomMsgJob: Job? = null
    private var networkReceiver: NetworkChangeReceiver? = null
    /**
     * Group type 3 flag meaning a next envelope is due. requestNextRedIfVisible clears it only
     * when it actually sends the request, so a hidden or backgrounded screen keeps it set for a
     * later retry.
     */
    private var pendingNextRed = false
    /**
     * Window y position in pixels of the money region. It is measured on the first arrival dialog
     * and stored in SpHelper; 0 means it has not been measured yet.
     */
    private var moneyRegionTop = 0

    /**
     * 当前是否有领取中的红包
     */
    @Volatile
    private var redPending = false
    /**
     * Set when a take-red result arrives while the fragment is not resumed. onResume then replays
     * takeRedResult's current value through handleRedResult.
     */
    private var pendingResultOnResume = false
    /**
     * Group type 3 countdown coroutine. While this job is not completed, startSpellSpeedCountDown
     * will not start another one.
     */
    private var spellSpeedJob:Job? = null


    /**
     * Set and consumed within the same onPageDataSuccess call, in group type 1, to post
     * randomMsgRunnable with a 10 second delay.
     */
    private var pendingDelayedRandomMsg = false

    /**
     * The envelope the user tapped last. Claims, status changes and result handling all act on
     * this one bean, so a new tap changes the target of any result that arrives afterwards.
     */
    private var currentRedEnvelope:MessageLeftRedEnvelopeBean? = null

    /**
     * Input popup kept for reuse. showInputDialog reshows it when it is dismissed and rebuilds it
     * after a send that set inputDialogShowing.
     */
    private var inputDialog: BasePopupView? = null
    /**
     * The cpad threshold last seen by onBackFromResultPage; a change restarts the stored back
     * counter. It starts at 0, so the first call in each fragment instance also restarts the
     * count.
     */
    private var lastBackFromResultNum = 0

    /**
     * 是否允许拉取随机消息
     */
    private var canStartRandomMsg = false

    /**
     * Non-ad items inserted since the last feed request. The adapter observer resets it to 0 once
     * it reaches appear_ad_msg_num, which defaults to 3.
     */
    private var insertedMsgCount = 0

    /**
     * Set by onSendClick(1). On the next showInputDialog call it forces a new input popup instead
     * of reusing the old one.
     */
    private var inputDialogShowing = false

    /**
     * Read from saved state or arguments, with -1 when absent. The code branches on values 1, 2
     * and 3, and sends the value to the view model as a string.
     */
    private var chatGroupType:Int? = -1
    private var chatGroupName:String? = ""

    /**
     * Backing list that becomes adapter.items. Handlers reassign it from the return value of
     * addMessageToList and then give it to the adapter again.
     */
    private var messageList: MutableList<Any>? = ArrayList()
    private val adapter by lazy {
        MultiTypeAdapter()
    }
    private val gson by lazy {
        Gson()
    }

    /**
     * Money and withdraw-task data for the top bar. It starts as an empty bean so
     * onPageDataSuccess can copy page fields into it before any refresh arrives; onPageRefresh
     * replaces it entirely.
     */
    private var pageRefreshBean: ChatGroupPageRefreshBean? = ChatGroupPageRefreshBean()

    /**
     * 随机消息
     */
    private val randomMsgRunnable = Runnable { enableRandomMsg() }
    /**
     * 信息流消息插入的位置，-1 表示插到末尾
     */
    private var feedInsertPosition = -1

    /**
     * False while the user's finger is on the list. New-message handlers smooth scroll only while
     * it is true. It is volatile because the flag is written from the touch listener and a posted
     * runnable.
     */
    @Volatile
    private var canAutoScroll = true
    /**
     * Posted when the finger lifts. It restores auto scrolling and scrolls to the last item, so
     * messages that arrived during the pause come into view.
     */
    private val scrollEnableRunnable = Runnable {
        LogUtil.d("ChatGroupFragment","list_up_count_down_can_scroll")
        canAutoScroll = true
        val dataSize = adapter.items.size
        if (dataSize > 0) {
            mDatabind.rvMessage.smoothScrollToPosition(dataSize - 1)
        }
    }
    /**
     * Handles taps on envelope items. It checks the tap with checkRedEnvelope, records
     * currentRedEnvelope and marks a claim as pending in group types 1 and 2. It then picks a
     * claim path by hb_type: types 1 and 3 go through the ad transition dialog, type 2 with
     * ad_status 1 goes through the tip dialog, and anything else claims directly.
     */
    private val redEnvelopeListener = object :OnRedEnvelopeClickListener{
        override fun onRedEnvelopeClick(redEnvelopeBean: MessageLeftRedEnvelopeBean) {
            if(isUnavailable()){
                return
            }
            if(!checkRedEnvelope(redEnvelopeBean)){
                return
            }
            currentRedEnvelope =redEnvelopeBean
            // onRedEnvelopeOpen runs only on the first tap while no claim is pending. redPending
            // is cleared later by the result, expiry or newer-expire handlers.
            if(chatGroupType == 1 || chatGroupType == 2){
                if(!redPending){
                    mViewModel.onRedEnvelopeOpen()
                }
                redPending = true
            }
            // hb_type 3 and 4 count as newer envelopes. Their claims go through
            // checkNewerRedExpire and takeNewerRed instead of takeRed.
            val isNewer = redEnvelopeBean.hb_type == 3 || redEnvelopeBean.hb_type == 4
            LogUtil.d("ChatGroupFragment","is_newer:$isNewer  red_type:${redEnvelopeBean.hb_type}")
            if(chatGroupType == 1){
                if(isNewer){
                    // In group type 1, a newer envelope cancels the delayed randomMsgRunnable.
                    // Type 4 then skips the ad dialog and checks expiry at once. For example,
                    // hb_type 4 leads to checkNewerRedExpire(1) and a return, while hb_type 3 goes
                    // on to ADTransitionDialog.
                    mDatabind.rvMessage.removeCallbacks(randomMsgRunnable)
                    if(redEnvelopeBean.hb_type == 4){
                        checkNewerRedExpire(1)
                        return
                    }
                }
            }else if(chatGroupType == 3){
                // In group type 3, a tap cancels the running countdown. Its completion handler
                // then receives a CancellationException, so the countdown does not request a next
                // envelope.
                spellSpeedJob?.apply {
                    if(!isCancelled || !isCompleted || isActive){
                        cancel()
                    }
                }
            }
            when(redEnvelopeBean.hb_type){
                1,3 -> {
                    // Confirming the dialog runs openRedEnvelopeAfterTransition. A newer type 3
                    // envelope goes to the expire check; a type 1 envelope goes to
                    // takeCurrentRed(3).
                    ADTransitionDialog.show(
                        mActivity,
                        rightTransformListener = openRedEnvelopeAfterTransition(isNewer)
                    )
                }
                else -> {
                    if(redEnvelopeBean.hb_type == 2 && redEnvelopeBean.ad_status == 1){
                        ADTransitionDialog.showWithTip(
                            mActivity,
                            "观看5s广告即可到账",
                            rightTransformListener = openRedEnvelopeAd()
                        )
                    }else{
                        // This covers hb_type 2 when ad_status is not 1, and any type other than 1
                        // to 4. The claim is sent without an ad.
                        takeCurrentRed(2)
                    }
                }
            }
        }

    }

    override fun layoutId():Int = R.layout.fragment_chat_group

    /**
     * Arguments are read first because every later step and log uses chatGroupType. Groups other
     * than type 1 may fetch random messages at once. Group type 1 waits until onPageDataSuccess or
     * enableRandomMsg sets canStartRandomMsg.
     */
    override fun initView(savedInstanceState: Bundle?) {
        readArguments(savedInstanceState)
        LogUtil.d("ChatGroupFragment","groupType:$chatGroupType  groupName:$chatGroupName")
        if(chatGroupType != 1){
            canStartRandomMsg = true
        }
        // Pull-to-refresh stays off until the first successful page load turns it on in
        // onPageDataSuccess.
        mDatabind.refreshLayout.setEnabledRefresh(false)
        // Registers only when not already registered, because EventBus throws on a second
        // registration of the same subscriber.
        EventBus.getDefault().run {
            if (!isRegistered(this@ChatGroupFragment)) {
                this
            } else null
        }?.register(this)
        setupStatusBar()
        // The launcher sends the outcome of the result page to onTakeMoneyResult.
        registerResultLauncher()
        registerNetworkReceiver()

        setupListeners()

        // Binders and the insert observer are set up before any data arrives, so the very first
        // inserts are counted toward feed requests.
        setupMessageList()
        setupTouchListener()
    }

    /**
     * Gives the layout this fragment, a Controller and the view model for data binding. The title
     * shows the plain name until a page load adds the member count.
     */
    override fun initData() {
        mDatabind.fragment = this
        mDatabind.controller = Controller()
        mDatabind.viewModel = mViewModel
        mDatabind.tvTitle.text = chatGroupName
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun createObserver() {
        mViewModel.pageResult.observe(this){
            onPageBeanResult(it)
        }
        mViewModel.messageBackResult.observe(this){
            onMessageBack(it)
        }
        mViewModel.takeRedResult.observe(this){
            onOpenRedResult(it)
        }
        mViewModel.redExpired.observe(this){
            onRedExpired(it)
        }
        mViewModel.pageRefreshResult.observe(this){
            onPageRefresh(it)
        }
        mViewModel.newerRedExpireResult.observe(this){
            onNewerRedExpire(it)
        }
        mViewModel.newerRedResult.observe(this){
            onNewerRedResult(it)
        }
        mViewModel.feedMessageResult.observe(this){
            onFeedMessage(it)
        }
        mViewModel.randomMessageResult.observe(this){
            onRandomMessages(it)
        }
        mViewModel.nextRedResult.observe(this){
            onNextRedBean(it)
        }
    }

    /**
     * 处理红包相关的广告播放结束事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatGroupFinishEvent(event: ChatGroupFinishEvent?) {
        // Handles ad-finished events on the main thread. It accepts only events whose pageHashCode
        // equals this fragment's hashCode, and ClickThrottle drops repeats within 800 ms. For type
        // 24002, resultCode 10001 continues the claim: a newer envelope check when action is
        // take_newer_red, otherwise takeCurrentRed(3). Codes 10002 to 10004 claim with
        // takeCurrentRed(4). Other codes do nothing.
        if(isUnavailable()){
            return
        }
        if(event == null){
            return
        }
        if(event.pageHashCode !=hashCode()){
            return
        }
        if(!ClickThrottle.canClick("ChatGroupFinishEvent",800)){
            return
        }
        LogUtil.d("ChatGroupFragment","finish_video_event:${gson.toJson(event)}")
        // The argument is currentRedEnvelope itself, so the id comparison always matches. Only its
        // status and the in-flight checks decide the outcome.
        if(!checkRedEnvelope(currentRedEnvelope)){
            return
        }
        when(event.type){
            24002 -> {
                if(currentRedEnvelope == null){
                    return
                }
                when(event.resultCode){
                    10001 -> {
                        if(TextUtils.equals(event.action,"take_newer_red")){
                            checkNewerRedExpire(2)
                        }else{
                            takeCurrentRed(3)
                        }
                    }
                    10002,
                    10003,
                    10004 -> {
                        takeCurrentRed(4)
                    }
                }
            }
        }
    }

    /**
     * lifecycleScope follows the fragment rather than its view, so both jobs are cancelled here by
     * hand to keep them from running past the view.
     */
    override fun onDestroyView() {
        LoadingDialogHelper.dismiss()
        spellSpeedJob?.run {
            if(!isCancelled){
                cancel()
            }
        }
        delayRandomMsgJob?.apply {
            if(!isCancelled){
                cancel()
            }
        }
        EventBus.getDefault().run {
            if (isRegistered(this@ChatGroupFragment)) {
                this
            } else null
        }?.unregister(this)
        // Pairs with the registration in registerNetworkReceiver, which runs in initView.
        mActivity?.unregisterReceiver(networkReceiver)
        super.onDestroyView()
    }

    /**
     * A retry reloads as request type 1, the same as the first load.
     */
    override fun onReload() {
        requestPageData(1)
    }
    private var firstResume = true
    /**
     * Each resume schedules a random message. On the first resume that call returns early because
     * pageResult has no data yet; requestPageData then starts the load. A result that arrived
     * while paused is replayed from takeRedResult.value.
     */
    override fun onResume() {
        super.onResume()
        startOneRandomMessage(2)
        if (firstResume) {
            firstResume = false
            requestPageData(1)
        }
        if (pendingResultOnResume) {
            pendingResultOnResume = false
            handleRedResult(mViewModel.takeRedResult.value)
        }
        StatusBarHelper.setDarkMode(activity)
    }

    /**
     * Click handlers the layout calls through mDatabind.controller; showInputDialog and
     * showRedArrivedDialog call them too.
     */
    inner class Controller{
        fun onBackClick(){
            LogUtil.d("ChatGroupFragment","click_back")
            activity?.finish()
        }
        /**
         * Returns silently when hb_tx_task is missing. Otherwise it passes the current money and
         * task counts to the withdraw entry, and a completed withdrawal refreshes the money.
         */
        fun onWithdrawClick() {
            LogUtil.d("ChatGroupFragment","click_withdraw")
            pageRefreshBean?.hb_tx_task?:return
            LogUtil.d(
                "ChatGroupFragment",
                "withdraw_info_json:${gson.toJson(pageRefreshBean?.hb_tx_task)}")
            WithdrawEntryHelper.getInstance().showWithdrawEntry(
                mActivity,
                this@ChatGroupFragment,
                pageRefreshBean?.user_money?.toDouble()?:0.0,
                pageRefreshBean?.hb_tx_task?.total_num ?: 0,
                pageRefreshBean?.hb_tx_task?.lq_num ?: 0,
                withdrawCallback = { refreshMoneyInfo() }
            )
        }

        /**
         * showInput 1 marks the input popup to be rebuilt; the popup's own send passes 2. The
         * message is added locally as a right-side type 3 bean after the input and send icon are
         * cleared. The adapter notify, the scroll and onUserMessageSent happen only when the list
         * then holds more than one item.
         */
        fun onSendClick(showInput:Int){
            if(!ClickThrottle.canClick("send_msg",800)){
                return
            }
            LogUtil.d("ChatGroupFragment","click_send")
            val msg = mViewModel.inputContent.value?.trim()
            if(TextUtils.isEmpty(msg)){
                ToastHelper.show(getString(R.string.chat_group_what_you_say))
                return
            }
            if(messageList == null || isUnavailable()){
                return
            }
            val bean = MessageRightTextBean().apply {
                this.msg = msg
                val name = UserInfoManager
                    .getInstance()
                    .nickName
                this.name = if(TextUtils.isEmpty(name)) "我" else name
                this.touxiang = UserInfoManager.getInstance().avatar
                type = 3
            }
            if(showInput == 1){
                inputDialogShowing = true
            }
            mViewModel.inputContent.value = ""
            mDatabind.includeInput.ivSend.isActivated = false
            messageList?.add(bean)
            val itemCount = messageList?.size ?: 0
            if(itemCount > 1){
                adapter.apply {
                    notifyItemInserted(itemCount - 1)
                    notifyItemRangeChanged(itemCount - 2,itemCount - 1)
                }
                mDatabind.rvMessage.scrollToPosition(itemCount - 1)
                mViewModel.onUserMessageSent(chatGroupType.toString())
            }
        }
        /**
         * Shares the send_msg throttle key with onSendClick, so these two clicks within 800 ms
         * block each other. It checks remaining payouts, then whether a task exists, then
         * progress. Example: video_num 5, user_video_num 3 and sy_dk_num 1 show the tip dialog
         * with 2 videos left. With user_video_num 5 the lottery opens instead.
         */
        fun onVideoWithdrawClick(){
            if(!ClickThrottle.canClick("send_msg",800)){
                return
            }
            // 需观看的视频数
            val videoNum = pageRefreshBean?.ew_tx_task?.video_num?:0
            // 已观看的视频数
            val currentVideoNum = pageRefreshBean?.ew_tx_task?.user_video_num?:0
            val syDkNum = pageRefreshBean?.ew_tx_task?.sy_dk_num?:0
            if(syDkNum <= 0){
                ToastHelper.show("今日打款机会已用完，请明日再来！")
                return
            }
            if(videoNum <= 0){
                mDatabind.includeMoneyWithdrawProgress.root.gone()
                ToastHelper.show("暂无现金打款任务！")
                return
            }
            if(currentVideoNum < videoNum){
                ChatGroupMoneyWithdrawTipDialog.show(
                    mActivity,
                    videoNum - currentVideoNum,
                    syDkNum
                )
            }else{
                val lotteryFragment = NineLotteryFragment.newInstance()
                lotteryFragment.setOnLotteryListener { refreshMoneyInfo() }
                lotteryFragment.showDialog(parentFragmentManager)
            }
        }
    }
    /**
     * 显示输入框dialog
     */
    private fun showInputDialog() {
        // Creates the popup when none exists or after a bar send set inputDialogShowing; otherwise
        // it reshows a dismissed one. Typed text updates inputContent and the send icon state, and
        // the popup's send calls onSendClick(2).
        inputDialog?.requestFocus()
        if(inputDialog == null || inputDialogShowing){
            inputDialogShowing = false
            inputDialog = ChatGroupInputDialog.show(activity,{
                mDatabind.includeInput.ivSend.isActivated = !TextUtils.isEmpty(it)
                mViewModel.inputContent.value = it.trim()
            },{
                mDatabind.controller?.onSendClick(2)
                LogUtil.d("ChatGroupFragment","send_content:$it")
            })
        }else if(inputDialog!!.isDismiss()){
            inputDialog?.show()
        }
    }

    /**
     * 按配置的间隔延迟后请求一条随机消息
     */
    @Synchronized
    private fun startOneRandomMessage(callPosition: Int) {
        // callPosition is used only for logging. It requests nothing while a request is in flight,
        // page data is missing, the fragment is hidden, the activity is in the background or
        // canStartRandomMsg is false. Otherwise it restarts the delay: ad_msg_rate seconds, or 5
        // when no page is loaded, so a rate of 8 waits 8000 ms. onRandomMessages calls this again,
        // which keeps the loop going.
        if(mActivity == null){
            return
        }
        LogUtil.d("ChatGroupFragment","start_one_random_message_call_position:$callPosition")
        val isFeedEmpty = mViewModel.pageResult.value?.data == null
        LogUtil.d("ChatGroupFragment","start_one_random_message:${mViewModel.isRandomMessageRequesting()} ${!isFeedEmpty}   isVisible=$isVisible  isResumed=$isResumed isHidden=$isHidden" +
                "${ActivityHelper.isForeground(mActivity!!)}" +
                "  $canStartRandomMsg")
        if(isUnavailable()
            || mViewModel.isRandomMessageRequesting()
            || mViewModel.pageResult.value?.data == null
            || !isVisible
            || !(ActivityHelper.isForeground(mActivity!!)
                    && canStartRandomMsg )){
            return
        }
        delayRandomMsgJob?.apply {
            if(!isCancelled || !isCompleted || isActive){
                cancel()
            }
        }
        delayRandomMsgJob = lifecycleScope.launch {
            delay((pageBean?.ad_msg_rate ?: 5) * 1000L)
            if(isVisible && !isUnavailable()){
                // Visibility is checked again after the delay. randomType is "2" while a claim is
                // pending or in group type 3, and "0" otherwise.
                val randomType = if(redPending || chatGroupType == 3) "2" else "0"
                mViewModel.requestRandomMessage(chatGroupType.toString(), randomType)
            }
        }
    }

    /**
     * 列表中是否存在指定类型的红包消息
     */
    @Synchronized
    private fun hasRedEnvelopeOfType(vararg type:Int):Boolean{
        // return@forEach ends only the current lambda call, so the scan goes through every item,
        // but found stays true once set. Example: types (3, 4) with any envelope whose hb_type is
        // 4 returns true.
        var found = false
        for (i in 0 until adapter.items.size){
            when(val msg = adapter.items[i]){
                is MessageLeftRedEnvelopeBean -> {
                    type.forEach {
                        if(msg.hb_type == it){
                            found = true
                            return@forEach
                        }
                    }
                }
            }

        }
        return found
    }

    /**
     * 广告过渡弹窗确认后领取红包
     */
    private fun openRedEnvelopeAfterTransition(isNewer:Boolean): () -> Unit = {
        if(isNewer){
            checkNewerRedExpire(2)
        }else{
            takeCurrentRed(3)
        }
    }
    /**
     * 观看广告后领取红包
     */
    private fun openRedEnvelopeAd(): () -> Unit = {
        takeCurrentRed(4)
    }

    /**
     * 检测最新红包是否过期
     */
    private fun checkNewerRedExpire(callPosition:Int){
        // callPosition is logged only. The answer comes through newerRedExpireResult to
        // onNewerRedExpire, which dismisses nothing itself and then either claims or marks the
        // envelope expired.
        LogUtil.d("ChatGroupFragment","check_newer_red_expire:call_position=$callPosition")
        mActivity?.let { LoadingDialogHelper.show(it,"检测中") }
        mViewModel.checkNewerRedExpire()
    }
    /**
     * 领取当前红包
     */
    private fun takeCurrentRed(callPosition:Int) {
        // callPosition is logged only. The claim uses currentRedEnvelope's id and the group type
        // as a string, and the answer reaches onOpenRedResult through takeRedResult.
        LogUtil.d("ChatGroupFragment","take_current_red:$callPosition  ${currentRedEnvelope?.hongbao_id}")
        mActivity?.let { LoadingDialogHelper.show(it,"正在领取中") }
        mViewModel.takeRed(currentRedEnvelope?.hongbao_id?:"",chatGroupType.toString())
    }

    /**
     * 拼手速群：对第一个未领取的红包开始倒计时，结束后拉取下一个红包
     */
    private fun startSpellSpeedCountDown() {
        // Only one countdown runs at a time. It targets the first unclaimed envelope (hb_status 1)
        // in list order and counts down its expire seconds, one second per tick. Example: expire
        // 10 finishes after about 10 seconds, then sets pendingNextRed and requests the next
        // envelope. A cancelled job completes with a non-null cause, so nothing is requested. The
        // envelope's own status is not changed here.
        LogUtil.d("ChatGroupFragment","spell_speed_group_count_down_job:${spellSpeedJob?.isCompleted}  ${spellSpeedJob?.isCancelled} ${spellSpeedJob?.isActive}")
        spellSpeedJob?.apply {
            if(!isCompleted){
                return
            }
        }
        var bean:MessageLeftRedEnvelopeBean? = null
        for (i in 0 until adapter.items.size){
            val b =adapter.items[i] as? MessageLeftRedEnvelopeBean?:continue
            if(b.hb_status == 1){
                bean = b
                break
            }
        }
        val countDown = bean?.expire?:0
        LogUtil.d("ChatGroupFragment","spell_speed_group_count_down:$countDown")
        if(bean == null || countDown <= 0){
            return
        }
        spellSpeedJob = lifecycleScope.launch(Dispatchers.IO) {
            var leftTime = countDown
            while (leftTime > 0) {
                delay(1000L)
                leftTime--
            }
        }.apply {
            invokeOnCompletion {
                LogUtil.d("ChatGroupFragment","start_next_red:${it?.localizedMessage}  ${it?.message}")
                if(it == null){
                    pendingNextRed = true
                    requestNextRedIfVisible()
                }
            }
        }
    }



    /**
     * 修改红包消息的状态
     */
    private fun setRedEnvelopeStatus(currentRedEnvelope: MessageLeftRedEnvelopeBean?, type: Int) {
        // Finds the bean in adapter.items and leaves things unchanged when it is absent or null;
        // otherwise it sets hb_status and rebinds that row. The statuses match checkRedEnvelope's
        // messages: 2 taken, 3 expired, 4 invalid, 5 all claimed, and 1 unclaimed as set by
        // addMessageToList.
        val index = adapter.items.indexOf(currentRedEnvelope)
        if(index == -1 || adapter.items[index] !is MessageLeftRedEnvelopeBean){
            return
        }
        (adapter.items[index] as MessageLeftRedEnvelopeBean ).hb_status = type
        adapter.notifyItemChanged(index)
    }

    /**
     * The money region is measured only once, while moneyRegionTop is 0 or less, and the value is
     * stored in SpHelper. On confirm it refreshes money, counts small envelopes for hb_type 2,
     * counts returns from the result page, and with needSendNewMsg resumes the flow: group 1
     * re-enables random messages and group 3 requests the next envelope.
     */
    private fun showRedArrivedDialog(
        getMoney: String,
        needSendNewMsg: Boolean? = false,
        backFromResultPage: Boolean? = false
    ) {

        if(moneyRegionTop <= 0){
            val location = intArrayOf(0, 0)
            mDatabind.includeMoneyRegion.root.getLocationInWindow(location)
            moneyRegionTop = location[1]
            SpHelper.putInt("KEY_CHAT_GROUP_MONEY_REGION_TOP", moneyRegionTop)
            LogUtil.d("ChatGroupFragment","money_region_x:${DensityHelper.px2dp(location[0])},y:${DensityHelper.px2dp(location[1])}")
        }
        ChatGroupRedArrivedDialog.show(
            mActivity,
            pageRefreshBean?.user_money?: "0.00",
            getMoney,
            moneyRegionTop,
            confirmCallback = {
                refreshMoneyInfo()
                if(currentRedEnvelope?.hb_type == 2){
                    trySmallRedPacketCpad()
                }
                if(backFromResultPage == true){
                    onBackFromResultPage()
                }
                if(needSendNewMsg == true){
                    when(chatGroupType){
                        1 -> {
                            // 随机消息继续起
                            canStartRandomMsg = true
                            startOneRandomMessage(7)
                        }
                        3 -> {
                            pendingNextRed = true
                            requestNextRedIfVisible()
                        }
                    }
                }
            },
            withdrawCallback = {
                mDatabind.controller?.onWithdrawClick()
            }
        )
    }

    /**
     * 页面请求数据
     */
    private fun requestPageData(requestType: Int,jobMessageType:Int? = 1) {
        // Request type 1 is used for the first load and for reload, and 2 for pull-to-refresh.
        // Both are sent as strings together with the group type.
        mViewModel.requestPageData(requestType.toString(), chatGroupType.toString(),jobMessageType)
    }

    /**
     * 下一个红包消息回调
     */
    private fun onNextRedBean(bean: ChatGroupGetNextRedBean?) {
        if(isUnavailable()){
            return
        }
        // Only the first item of the list is added. An empty reply sets pendingNextRed so a later
        // network change retries through requestNextRedIfVisible.
        if(bean?.finish == true){
            ToastHelper.show(getString(R.string.chat_group_tip_red_run_out))
        }else if(bean != null && (bean.list?.size?:0) > 0){
            messageList = addMessageToList(bean.list?.get(0),messageList!!)
            adapter.items = messageList!!
            val itemCount = messageList?.size ?: 0
            if(itemCount > 1){
                adapter.notifyItemInserted(itemCount - 1)
                adapter.notifyItemRangeChanged(itemCount - 2,itemCount - 1)
                if(canAutoScroll){
                    mDatabind.rvMessage.smoothScrollToPosition(itemCount - 1)
                }
            }
            // The countdown starts only in group type 3, and only when the reply holds a type 1
            // envelope message.
            val redIndex:Int? = bean.list?.indexOfFirst {
                it.type == 1
            }
            if(chatGroupType == 3 && (redIndex == null || redIndex != -1 )){
                startSpellSpeedCountDown()
            }
        }else{
            pendingNextRed = true
        }

    }
    /**
     * 信息流消息回调
     */
    private fun onFeedMessage(bean: ChatGroupFeedMessageBean?) {
        // The feed item is first appended by addMessageToList. Because adapter.items is the same
        // list object, the move below is what the adapter sees when notified.
        if(isUnavailable()){
            return
        }
        if(bean == null || (bean.list?.size?:0) <= 0){
            return
        }
        messageList = addMessageToList(bean.list?.get(0),messageList!!)
        adapter.items = messageList!!
        val itemCount = messageList?.size ?: 0
        if(itemCount > 1){
            // The feed message, appended above, moves to the recorded position. It stays last
            // when no position was recorded or the recorded one is past the list end.
            val targetPosition = feedInsertPosition.takeIf { it != -1 && it < itemCount }?:(itemCount - 1)
            // Example: after the append there are 10 items and feedInsertPosition is 4, so the
            // item moves from index 9 to 4. With feedInsertPosition 12 it stays at index 9.
            messageList!!.add(targetPosition, messageList!!.removeAt(itemCount - 1))
            adapter.notifyItemInserted(targetPosition)
            adapter.notifyItemRangeChanged(targetPosition - 1,itemCount - 1)
            if(canAutoScroll){
                mDatabind.rvMessage.smoothScrollToPosition(itemCount - 1)
            }
        }
    }

    /**
     * 随机消息回调
     */
    private fun onRandomMessages(bean: ChatGroupRandomMessageBean?) {
        // When the reply contains an envelope, finishTookLastRed first marks the oldest unclaimed
        // envelope in group types 1 and 2 as all claimed. Only the first message of the reply is
        // appended. The next random message is scheduled whether or not the reply had content, so
        // an empty reply does not stop the loop.
        if(isUnavailable()){
            return
        }
        if(bean != null && (bean.list?.size ?: 0) > 0){
            val redIndex = bean.list?.indexOfFirst { it.type == 1 }
            if(redIndex == null || redIndex != -1){
                finishTookLastRed()
            }
            messageList = addMessageToList(bean.list?.get(0),messageList!!)
            adapter.items = messageList!!
            val itemCount = messageList?.size ?: 0
            if(itemCount > 1){
                adapter.notifyItemInserted(itemCount - 1)
                adapter.notifyItemRangeChanged(itemCount - 2,itemCount - 1)
                if(canAutoScroll){
                    mDatabind.rvMessage.smoothScrollToPosition(itemCount - 1)
                }
            }
            if(chatGroupType == 3 && (redIndex == null || redIndex != -1)){
                startSpellSpeedCountDown()
            }
            startOneRandomMessage(4)
            return
        }
        startOneRandomMessage(3)
    }

    /**
     * 红包过期回调
     */
    private fun onRedExpired(isExpire: Boolean?) {
        // Acts only on true. In group types 1 and 2 it marks the first unclaimed envelope in the
        // list, which may not be currentRedEnvelope, as status 5 and clears the pending claim.
        if(isUnavailable()){
            return
        }
        if(isExpire == true){
            LogUtil.d("ChatGroupFragment","take_red:expire")
            if(chatGroupType == 1 || chatGroupType == 2){
                finishTookLastRed()
                redPending = false
            }
        }
    }

    /**
     * 刷新金额/提现任务信息
     */
    private fun onPageRefresh(bean: ChatGroupPageRefreshBean?) {
        // Replaces pageRefreshBean entirely, so fields missing from the refresh reply are gone
        // until the next page load copies them back.
        if(isUnavailable()){
            return
        }
        if(bean == null){
            return
        }
        pageRefreshBean = bean
        renderMoneyInfo()
    }

    @SuppressLint("SetTextI18n")
    private fun renderMoneyInfo(){
        // has_de_tx 1 hides the progress row. Otherwise the row shows only when video_num is above
        // 0. The text reads back from the ProgressBar, which clamps progress to max: video_num 5
        // with user_video_num 2 shows 2/5, and user_video_num 7 shows 5/5.
        mViewModel.userMoney.value = pageRefreshBean?.user_money.toString()
        if(pageRefreshBean?.ew_tx_task?.has_de_tx == 1){
            mDatabind.includeMoneyWithdrawProgress.root.gone()
            return
        }
        val videoNum = pageRefreshBean?.ew_tx_task?.video_num?:0
        val userVideoNum = pageRefreshBean?.ew_tx_task?.user_video_num?:0
        if(videoNum > 0){
            if(mDatabind.includeMoneyWithdrawProgress.root.visibility != View.VISIBLE){
                mDatabind.includeMoneyWithdrawProgress.root.visible()
            }
            mDatabind.includeMoneyWithdrawProgress.progressBar.max = videoNum
            mDatabind.includeMoneyWithdrawProgress.progressBar.progress = userVideoNum
            mDatabind.includeMoneyWithdrawProgress.tvProgress.text = "${mDatabind.includeMoneyWithdrawProgress.progressBar.progress}/${mDatabind.includeMoneyWithdrawProgress.progressBar.max}"
        }else{
            mDatabind.includeMoneyWithdrawProgress.root.gone()
        }
    }

    /**
     * 最新红包是否过期的检测回调
     */
    private fun onNewerRedExpire(bean: ChatGroupNewerRedExpireBean?) {
        // Any is_expire value other than false counts as expired. An unexpired envelope is claimed
        // with takeNewerRed, and its result goes to onNewerRedResult. An expired one is marked
        // status 3, the pending claim is cleared and random messages resume.
        if(isUnavailable()){
            return
        }
        if(bean == null){
            return
        }
        if(bean.is_expire == false){
            activity?.let { LoadingDialogHelper.show(it,"正在领取中") }
            // 去领取最新的红包
            mViewModel.takeNewerRed()
        }else{
            redPending = false
            setRedEnvelopeStatus(currentRedEnvelope,3)
            // 随机消息继续起
            canStartRandomMsg = true
            startOneRandomMessage(9)
        }
    }

    /**
     * 小红包领取数达到配置值时展示插屏广告
     */
    private fun trySmallRedPacketCpad(){
        // Compares the server's small-envelope count xehb_num with the count stored at the last
        // ad. An interstitial is shown once the difference reaches xehb_ad_cp_rate. Example:
        // stored 2, server 5 and rate 3 show the ad and store 5. A server count of 4 stores
        // nothing, so the next check still counts from 2. A missing rate reads as 0, and values
        // that are not numbers end the check.
        val result = mViewModel.takeRedResult.value?:return
        val prevKey = "KEY_GET_SMALL_RED_PACKET_CPAD"
        val curSmallRedNum = SpHelper.getInt(prevKey,0)
        val appConfigBean = AppConfigHolder.appConfig
        val needNum = appConfigBean?.xehb_ad_cp_rate?:"0"
        val needNumInt = needNum.toIntOrNull()
        val smallRedNum = result.xehb_num?:"0"
        val smallRedNumInt = smallRedNum.toIntOrNull()
        if(needNumInt == null || smallRedNumInt == null){
            return
        }

        if(curSmallRedNum == smallRedNumInt){
            return
        }
        val diffSmallRedNum = smallRedNumInt - curSmallRedNum
        if(diffSmallRedNum >= needNumInt){
            SpHelper.putInt(prevKey,smallRedNumInt)
            AdHelper.showInterstitialAd(requireActivity(),
                AdTypes.SMALL_RED_PACKET_CPAD)
        }
    }

    /**
     * 刷新个人金额
     */
    private fun refreshMoneyInfo(){
        // The answer arrives through pageRefreshResult and goes to onPageRefresh.
        mViewModel.refreshUserMoney()
    }
    /**
     * 检测红包是否可领取
     */
    private fun checkRedEnvelope(redBean: MessageLeftRedEnvelopeBean?):Boolean{
        // Status messages apply only when the tapped bean has the same id as the previously tapped
        // currentRedEnvelope, and they read that bean's status. Statuses without a message pass.
        // The newer-check and in-flight checks then look at the previous envelope and the view
        // model, so tapping any envelope while a claim is in flight shows a toast and returns
        // false.
        if(redBean?.hongbao_id == currentRedEnvelope?.hongbao_id ){
            val msg = when(currentRedEnvelope?.hb_status){
                2 -> {
                    "该红包已领取！"
                }
                3 -> {
                    "该红包已过期！"
                }
                4 -> {
                    "该红包已失效！"
                }
                5 -> {
                    "该红包已领完！"
                }
                else ->{ ""}
            }
            if(!msg.isEmpty()){
                ToastHelper.show(msg)
                return false
            }
        }
        if(currentRedEnvelope?.hb_type == 3 || currentRedEnvelope?.hb_type == 4){
            if(mViewModel.isNewerRedChecking()){
                ToastHelper.show("该红包检测中，请勿重复操作！")
                return false
            }
        }
        if(mViewModel.isRedTaking() || mViewModel.isNewerRedTaking()){
            ToastHelper.show("该红包领取中，请勿重复领取！")
            return false
        }
        return  true
    }

    /**
     * 最新红包领取结束弹出结果
     */
    private fun onNewerRedResult(bean: ChatGroupResultBean?) {
        // hb_status is set directly as well as through setRedEnvelopeStatus, so the bean is
        // updated even when it is not in the list. pendingRedArrived makes an OK return from the
        // result page resume the flow, and is_newer_red goes into the page's JSON.
        if(isUnavailable()){
            return
        }
        if(bean == null){
            return
        }

        redPending = false
        currentRedEnvelope?.hb_status = 2
        setRedEnvelopeStatus(currentRedEnvelope,2)
        pendingRedArrived = true
        bean.is_newer_red = true
        openResultPage(bean)
    }

    /**
     * 领取红包结果回调
     */
    private fun onOpenRedResult(bean: ChatGroupResultBean?) {
        // The result shows at once only while the fragment is resumed; otherwise onResume replays
        // it. Only group types 1 and 2 clear redPending here, because group type 3 never sets it.
        if(isUnavailable()){
            return
        }
        if(bean == null){
            return
        }
        currentRedEnvelope?.hb_status = 2
        setRedEnvelopeStatus(currentRedEnvelope,2)
        if(isResumed){
            handleRedResult(bean)
        }else{
            pendingResultOnResume = true
        }
        if(chatGroupType == 1 || chatGroupType == 2){
            redPending = false
        }
    }

    /**
     * hb_type 2 shows the arrival dialog directly; in group type 3 that dialog then requests the
     * next envelope. BigDecimal.toPlainString removes exponent notation, so 1E+1 becomes 10 and
     * 1.50 stays 1.50. Other types open the result page, and group type 3 sets pendingRedArrived
     * so the return resumes the flow.
     */
    private fun handleRedResult(bean: ChatGroupResultBean?) {
        if(bean == null){
            return
        }
        if(currentRedEnvelope?.hb_type == 2){
            val money = (bean.hongbao_money?:"0.00")
            val formatMoney = BigDecimal(money).toPlainString()
            showRedArrivedDialog(
                formatMoney,
                chatGroupType == 3,
                false
            )
        }else{
            if(chatGroupType == 3){
                pendingRedArrived = true
            }
            openResultPage(bean)
        }
    }

    /**
     * 从结果页返回计数，达到配置次数时展示插屏广告并清零
     */
    private fun onBackFromResultPage() {
        // cpad_switch_reward_run_view counts as off at 0. Example with cpad 3: the stored counter
        // goes 1, 2, and on the third return the interstitial shows and 0 is stored.
        val cpad = pageBean?.cpad_switch_reward_run_view?:0
        if(cpad > 0){
            var backFromCount = SpHelper.getInt(
                "KEY_CHAT_GROUP_BACK_FROM_RESULT_COUNT",0)
            if(lastBackFromResultNum != cpad){
                lastBackFromResultNum = cpad
                backFromCount = 0
            }
            backFromCount += 1
            LogUtil.d("ChatGroupFragment","back_from_count=${backFromCount}  curBackFromResultNum=$cpad")
            backFromCount = if(backFromCount >= cpad){
                AdHelper.showInterstitialAd(mActivity,
                    10015)
                0
            }else{
                backFromCount
            }
            SpHelper.putInt("KEY_CHAT_GROUP_BACK_FROM_RESULT_COUNT",backFromCount)
        }
    }

    /**
     * 打开红包结果页
     */
    private fun openResultPage(resultBean: ChatGroupResultBean) {
        // The bean, with the group type added, goes to ChatGroupResultFragment as a JSON argument,
        // hosted by BaseReplaceFragmentActivity. An OK result then reaches onTakeMoneyResult.
        resultBean.group_type = chatGroupType
        val resultFragment = ChatGroupResultFragment()
        val bundle = bundleOf(
            "chat_group_take_red_result" to gson.toJson(resultBean)
        )

        resultFragment.arguments = bundle
        BaseReplaceFragmentActivity.startForResult(
            resultFragment,
            mActivity,
            resultLauncher
        )
    }

    /**
     * 将第一个未领取的红包改为已领完
     */
    private fun finishTookLastRed(){
        // Acts only in group types 1 and 2. It marks at most one envelope per call, the first with
        // hb_status 1 in list order, as status 5.
        if(chatGroupType != 1 && chatGroupType != 2){
            return
        }
        LogUtil.d("ChatGroupFragment","finish_took_last_red start")
        for (i in 0 until adapter.items.size){
            when(val item = adapter.items[i] ){
                is MessageLeftRedEnvelopeBean -> {
                    if(item.hb_status == 1){
                        LogUtil.d("ChatGroupFragment","finish_took_last_red position=$i")
                        setRedEnvelopeStatus(item,5)
                        break
                    }
                }
            }
        }
    }

    /**
     * Saves only the type and name, which readArguments prefers over the arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("chat_group_type", chatGroupType ?: -1)
        outState.putString("chat_group_name", chatGroupName)
    }

    private fun readArguments(savedInstanceState: Bundle?) {
        // Saved state, written by onSaveInstanceState, wins over arguments. When
        // savedInstanceState is non-null, arguments are not consulted.
        chatGroupType = savedInstanceState?.getInt("chat_group_type", -1)
            ?: arguments?.getInt("chat_group_type", -1)
        chatGroupName = savedInstanceState?.getString("chat_group_name", "")
            ?: arguments?.getString("chat_group_name", "")
        // When read from arguments, a missing flag defaults to false, so opening the fragment
        // without the flag throws IllegalAccessError.
        val isLegalJump: Any? = savedInstanceState?.getString("chat_group_is_legal_jump", "")
            ?:arguments?.getBoolean("chat_group_is_legal_jump", false)

        if(isLegalJump == false){
            throw IllegalAccessError("Please use 'ChatGroupJumpHelper' to jump!")
        }
    }
    /**
     * Makes the status bar transparent and sizes a spacer view to the status bar height, so the
     * content starts below it.
     */
    private fun setupStatusBar(){
        StatusBarHelper.setTransparent(activity)
        ViewSizeHelper.setHeight(mDatabind.flStatusBar, StatusBarHelper.getStatusBarHeight(activity))
    }




    private fun registerResultLauncher(){
        resultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ){ result ->
            onTakeMoneyResult(result)
        }
    }

    /**
     * Listens for the connectivity change broadcast so random messages and pending next envelopes
     * retry when the network changes; onDestroyView unregisters it.
     */
    private fun registerNetworkReceiver(){
        networkReceiver = NetworkChangeReceiver().apply {
            setOnNetworkChangeListener{
                onNetworkChanged()
            }
        }
        val filter = IntentFilter().apply {
            addAction("android.net.conn.CONNECTIVITY_CHANGE")
        }
        mActivity?.registerReceiver(networkReceiver,filter)
    }

    /**
     * Only RESULT_OK is handled, and the amount defaults to 0.00 when the extra is missing.
     * pendingRedArrived decides whether the dialog resumes the flow. backFromResultPage is always
     * true here, so confirming counts toward the result-page interstitial.
     */
    private fun onTakeMoneyResult(result: ActivityResult){
        if(result.resultCode == Activity.RESULT_OK){
            val data = result.data
            val money = data?.getStringExtra("chat_group_get_money") ?: "0.00"
            val formatMoney = BigDecimal(money).toPlainString()
            if(pendingRedArrived){
                pendingRedArrived = false
                showRedArrivedDialog(formatMoney,true,true)
            }else{
                showRedArrivedDialog(formatMoney,false,true)
            }
        }
    }

    /**
     * Throttled to once per 800 ms. It retries the random message loop and, in group type 3, any
     * pending next envelope.
     */
    private fun onNetworkChanged(){
        if(!ClickThrottle.canClick("networkChange",800)){
            return
        }
        startOneRandomMessage(8)
        if(chatGroupType == 3){
            requestNextRedIfVisible()
        }
    }

    /**
     * Sends the next-envelope request only when pendingNextRed is set, the fragment is usable and
     * visible, and the activity is in the foreground. Calls come from the countdown completion,
     * the arrival dialog and network changes.
     */
    @Synchronized
    private fun requestNextRedIfVisible(){
        // pendingNextRed stays set while the activity is in the background, so the next call
        // retries.
        if(!pendingNextRed ||  isUnavailable() || !isVisible){
            return
        }
        if(ActivityHelper.isForeground(mActivity!!)){
            pendingNextRed = false
            mViewModel.requestNextRed(chatGroupType.toString())
        }
    }

    /**
     * 允许拉取随机消息并开始拉取
     */
    private fun enableRandomMsg(){
        // Run by randomMsgRunnable 10 seconds after a group type 1 page that contains newer
        // envelopes.
        canStartRandomMsg = true
        startOneRandomMessage(1)
    }

    /**
     * 按消息类型转换成对应的列表条目并加入列表
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun addMessageToList(
        bean:ChatGroupMessageBean?,
        messageList: MutableList<Any>
    ):MutableList<Any>?{
        // Maps a server bean to the item class for its type by going through JSON: 1 envelope, 2
        // left text, 3 right text, 4 ad. Any other type becomes a Gson Any, which setupMessageList
        // registers no binder for. The input bean itself is also changed. It returns the same
        // list, or null for a null bean.
        if(bean == null){
            return null
        }
        // 红包消息初始为未领取状态
        if(bean.type == 1){
            bean.hb_status = 1
        }
        // Copies the group type onto every item so binders and later JSON keep it.
        bean.group_type = chatGroupType
        val gsonJson = gson.toJson(bean)
        try {
            when(bean.type ){
                1 -> {
                    val itemBean = gson.fromJson(gsonJson,MessageLeftRedEnvelopeBean::class.java)
                    messageList.add(itemBean)
                }
                2 -> {
                    val itemBean = gson.fromJson(gsonJson,MessageLeftTextBean::class.java)
                    messageList.add(itemBean)
                }
                3 -> {
                    val itemBean = gson.fromJson(gsonJson,MessageRightTextBean::class.java)
                    messageList.add(itemBean)
                }
                4-> {
                    val itemBean = gson.fromJson(gsonJson,MessageLeftADBean::class.java)
                    messageList.add(itemBean)
                }
                else -> {
                    val itemBean = gson.fromJson(gsonJson,Any::class.java)
                    messageList.add(itemBean)
                }
            }
        }catch (e:Throwable){
            // 解析失败时忽略该消息
        }
        return messageList
    }

    /**
     * 页面数据回调
     */
    private fun onPageBeanResult(resource: Resource<ChatGroupPageBean>?) {
        // The resource goes to the binding before the guard, so the layout sees every status.
        // pageBean is replaced even on failure, which makes pacing fall back to defaults until the
        // next success.
        mDatabind.resource = resource
        if(isUnavailable() || resource == null){
            return
        }
        pageBean = resource.data
        when(resource.status){
            Status.SUCCESS -> {
                onPageDataSuccess()
            }
            else -> {
            }
        }
    }

    /**
     * 页面数据加载成功：刷新标题、金额信息和消息列表
     */
    @SuppressLint("NotifyDataSetChanged", "SetTextI18n")
    private fun onPageDataSuccess() {
        // Copies page money fields into pageRefreshBean, then applies pageActionType: 1 replaces
        // the list, 2 inserts history. After that comes a full notify, scrolling, group-specific
        // random-message setup, the group type 3 countdown and the daily interstitial.
        mDatabind.refreshLayout.setEnabledRefresh(true)
        mDatabind.refreshLayout.setRefreshing(false)
        mDatabind.tvTitle.text = "$chatGroupName(${pageBean?.people_num})"
        pageRefreshBean?.let { refreshBean ->
            refreshBean.user_money = pageBean?.user_money
            // Task fields are copied only when pageRefreshBean already has an ew_tx_task object.
            refreshBean.ew_tx_task?.let { task ->
                task.sy_dk_num = pageBean?.sy_dk_num
                task.user_video_num = pageBean?.user_video_num
                task.video_num = pageBean?.video_num
                task.has_de_tx = pageBean?.has_de_tx
            }
            refreshBean.hb_tx_task = pageBean?.hb_tx_task
        }
        renderMoneyInfo()
        var scrollPosition = 0
        when(pageBean?.pageActionType){
            // 首次加载：替换整个列表
            1 -> {
                messageList?.clear()
                val list = pageBean?.list
                if(!list.isNullOrEmpty()){
                    for (item in list){
                        messageList = addMessageToList(item, messageList!!)
                    }
                }
            }
            // 下拉加载更多：插入历史消息
            2 -> {
                // History that contains an envelope marks the oldest unclaimed envelope in groups
                // 1 and 2 as all claimed.
                val redIndex = pageBean?.list?.indexOfFirst { it.type == 1 }
                if(redIndex == null || redIndex != -1){
                    finishTookLastRed()
                }
                var newList: MutableList<Any>? = ArrayList()
                val list = pageBean?.list
                if(!list.isNullOrEmpty()){
                    for (item in list){
                        newList = addMessageToList(item, newList!!)
                    }
                    val size = newList?.size ?: 0
                    if(size > 0){
                        scrollPosition = size - 1
                        messageList?.let {
                            // Example: 20 existing items and 5 history items with
                            // pullMoreAddPosition 1 go into indexes 0 to 4, and scrollPosition 4
                            // keeps the last loaded one in view. Any other value appends them
                            // after item 19.
                            val addPosition = if(pageBean?.pullMoreAddPosition == 1) 0 else adapter.items.size
                            it.addAll(addPosition, newList!!)
                        }
                    }
                }
            }
        }
        // notifyDataSetChanged does not trigger onItemRangeInserted, so full reloads do not count
        // toward feed requests.
        adapter.items = messageList!!
        adapter.notifyDataSetChanged()
        when(pageBean?.pageActionType){
            1 -> {
                if(pageBean?.finish == true){
                    ToastHelper.show(getString(R.string.chat_group_tip_red_run_out))
                }
                if((messageList?.size ?: 0) > 0){
                    mDatabind.rvMessage.smoothScrollToPosition((messageList?.size ?: 0) - 1)
                }
                // Group type 1 with a newer type 3 or 4 envelope waits 10 seconds through
                // randomMsgRunnable before random messages start, and tapping that envelope
                // removes the runnable. Without one, random messages start at once.
                if(chatGroupType != 1){
                    startOneRandomMessage(6)
                }else{
                    if(hasRedEnvelopeOfType(3, 4)){
                        pendingDelayedRandomMsg = true
                    }else{
                        canStartRandomMsg = true
                        startOneRandomMessage(5)
                    }
                    if(pendingDelayedRandomMsg){
                        pendingDelayedRandomMsg = false
                        mDatabind.rvMessage.postDelayed(randomMsgRunnable, 10000L)
                    }
                }
            }
            2 -> {
                mDatabind.rvMessage.scrollToPosition(scrollPosition)
            }
        }
        // A null list also starts the group type 3 countdown; startSpellSpeedCountDown returns
        // when no unclaimed envelope exists.
        val redIndex = pageBean?.list?.indexOfFirst { it.type == 1 }
        if(chatGroupType == 3 && (redIndex == null || redIndex != -1)){
            startSpellSpeedCountDown()
        }
        // 每天首次进入群聊时展示插屏广告
        if(pageBean?.cpad_switch_mrscjrhbqym == 1
            && (!DateHelper.checkDateFlag(63) || TextUtils.isEmpty(SpHelper.getString("KEY_ENTER_CHAT_GROUP", "")))){
            // The current date is stored after the ad so the date check in the condition can hold
            // it back on later entries.
            AdHelper.showInterstitialAd(mActivity, 10014)
            val currentDate = DateHelper.getCurrentDate()
            SpHelper.putString("KEY_ENTER_CHAT_GROUP", currentDate)
        }
    }

    /**
     * 历史消息回调
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun onMessageBack(bean: ChatGroupMessageBackBean?) {
        // Replied messages are added at the end, the whole list is refreshed and the view jumps to
        // the last item. Envelopes among them mark the oldest unclaimed one in groups 1 and 2 as
        // all claimed first.
        if(isUnavailable() || bean == null){
            return
        }
        val list = bean.list
        val redIndex = bean.list?.indexOfFirst { it.type == 1 }
        if(redIndex == null || redIndex != -1){
            finishTookLastRed()
        }
        if(!list.isNullOrEmpty()){
            for (item in list){
                messageList = addMessageToList(item, messageList!!)
            }
        }
        adapter.items = messageList!!
        adapter.notifyDataSetChanged()
        mDatabind.rvMessage.scrollToPosition((messageList?.size ?: 0) - 1)
        if(chatGroupType == 3 && (redIndex == null || redIndex != -1)){
            startSpellSpeedCountDown()
        }
    }

    /**
     * Called from the adapter observer. It uses the same guards as random messages but has no
     * delay, and the reply reaches onFeedMessage.
     */
    private fun requestOneFeedMessage() {
        if(mActivity == null){
            return
        }
        val isFeedEmpty = mViewModel.pageResult.value?.data == null
        LogUtil.d("ChatGroupFragment","request_one_feed_message:${mViewModel.isFeedMessageRequesting()} ${!isFeedEmpty}   $isVisible  ${ActivityHelper.isForeground(mActivity!!)}")
        if(isUnavailable()
            || mViewModel.isFeedMessageRequesting()
            || mViewModel.pageResult.value?.data == null
            || !isVisible
            || !(ActivityHelper.isForeground(mActivity!!)
                    && isVisible
                    && !isUnavailable())){
            return
        }
        mViewModel.requestFeedMessage()
    }



    /**
     * A finger down pauses auto scrolling and cancels any pending re-enable. Up or cancel
     * re-enables it after static_oper_time seconds, at once when no page is loaded. Returning
     * false lets RecyclerView still handle the scroll.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouchListener() {
        mDatabind.rvMessage.setOnTouchListener { v, event ->
            when(event.action){
                MotionEvent.ACTION_DOWN -> {
                    LogUtil.d("ChatGroupFragment","list_down_can_not_scroll")
                    mDatabind.root.removeCallbacks(scrollEnableRunnable)
                    canAutoScroll = false
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    LogUtil.d("ChatGroupFragment","list_up_can_not_scroll")
                    mDatabind.root.postDelayed(scrollEnableRunnable, (pageBean?.static_oper_time ?: 0) * 1000L)
                }
            }
            false
        }
    }

    private fun setupListeners() {
        mDatabind.refreshLayout.setOnRefreshListener {
            onPullRefresh()
        }
        mDatabind.includeInput.root.setOnClickListener {
            onInputBarClick()
        }
    }

    /**
     * Pull-to-refresh loads with request type 2, which onPageDataSuccess handles as history
     * insertion when the reply's pageActionType is 2.
     */
    private fun onPullRefresh(){
        if(isUnavailable()){
            return
        }
        requestPageData(2)
    }

    /**
     * The input popup opens only after the page data has loaded.
     */
    private fun onInputBarClick(){
        if(mViewModel.pageResult.value?.data == null){
            ToastHelper.show("请耐心等待页面数据加载完成！")
            return
        }
        showInputDialog()
    }

    /**
     * Registers binders for the four item classes; only the envelope binder gets a listener. The
     * observer checks only the item at positionStart and adds itemCount. Example with
     * appear_ad_msg_num 3: single inserts at 10, 11 and 12 bring the count to 3, set
     * feedInsertPosition to 13, request a feed message and reset the count.
     */
    private fun setupMessageList() {
        adapter.apply {
            register(MessageLeftTextBean::class.java,MessageLeftTextBinder())
            register(MessageRightTextBean::class.java,MessageRightTextBinder())
            register(MessageLeftRedEnvelopeBean::class.java,MessageLeftRedEnvelopeBinder(redEnvelopeListener))
            register(MessageLeftADBean::class.java,MessageLeftADBinder())
        }
        // 每插入一定数量的非广告消息后请求一条信息流消息
        adapter.registerAdapterDataObserver(object :RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                LogUtil.d("ChatGroupFragment","has_data_insert:positionStart=$positionStart  itemCount=$itemCount currentInsertMsgCount=$insertedMsgCount appear_ad_msg_num=${pageBean?.appear_ad_msg_num}")
                if(adapter.items[positionStart] !is MessageLeftADBean){
                    insertedMsgCount += itemCount
                    LogUtil.d("ChatGroupFragment","final_currentInsertMsgCount=$insertedMsgCount")
                    if(insertedMsgCount >= (pageBean?.appear_ad_msg_num ?: 3)){
                        LogUtil.d("ChatGroupFragment","final_current_insert_position=$insertedMsgCount")
                        feedInsertPosition = positionStart + 1
                        requestOneFeedMessage()
                        insertedMsgCount = 0
                    }
                }
            }
        })
        mDatabind.rvMessage.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.VERTICAL,false)
        // With no item animator, inserts and status rebinds appear without animation.
        mDatabind.rvMessage.itemAnimator = null
        mDatabind.rvMessage.adapter = adapter
    }
}
