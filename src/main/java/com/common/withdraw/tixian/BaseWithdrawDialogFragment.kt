/*
 * Base dialog fragment for the withdraw flow: it shows a full-screen, transparent, dimmed dialog
 * built from a data-binding layout, and creates the subclass's view model type. After the view is
 * created it runs initView, createObserver and initData in that order. View-model events then lead
 * through a pay-account bind popup, a large-amount verify dialog, a phone-state permission request
 * and a reward ad. An EventBus ContinueEvent of type 999 finally submits the withdrawal. A dismiss
 * listener is told when the dialog closes through onDismiss(result), dismiss() or a cancel.
 */
package com.common.withdraw.tixian

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.common.withdraw.R
import com.common.withdraw.dialog.PayBindDialog
import com.garrilix.ad.msdk.presenter.BestInterFullRewardAdPresenter
import com.garrilix.common.dialog.CommonDialog
import com.garrilix.common.event.ContinueEvent
import com.lxj.xpopup.XPopup
import me.hgj.jetpackmvvm.ext.getVmClazz
import me.hgj.jetpackmvvm.network.manager.NetState
import me.hgj.jetpackmvvm.network.manager.NetworkStateManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AdRequest
import unnamed.AdRequestCallback
import unnamed.DismissListener

/**
 * VM is resolved at runtime from this class's generic parameters, so a subclass must fill in both
 * type arguments with concrete classes.
 */
abstract class BaseWithdrawDialogFragment<VM : WithdrawBaseViewModel, DB : ViewDataBinding> : DialogFragment() {
    private var dismissResult: Any? = null
    lateinit var mDatabind: DB
    private var adPresenter: BestInterFullRewardAdPresenter? = null

    lateinit var mViewModel: VM
    private var dismissListener: DismissListener? = null // 外部传入监听
    private var dismissing = false // 标记是否正在关闭

    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null


    abstract fun layoutId(): Int

    open fun lazyLoadTime(): Long = 300

    /**
     * Created with the fragment and cleared in onDestroy, so a delayed network registration never
     * outlives the fragment.
     */
    private val handler: Handler? = Handler()
    /**
     * True while the network observer still has to be registered; see onVisible for how it also
     * suppresses the first state.
     */
    private var pendingNetworkObserve = true

    open fun initData() {}
    open fun onNetworkStateChanged(netState: NetState) {}

    /**
     * Called from onResume, where the fragment lifecycle still reports STARTED, so the check
     * passes on each resume while the flag is true. Registration waits lazyLoadTime() milliseconds
     * (300 by default). The flag stays true during the observeInFragment call, so any state
     * delivered inside that call is dropped. After registration the flag turns false, later
     * resumes schedule nothing, and every later state reaches onNetworkStateChanged.
     */
    private fun onVisible() {
        if (lifecycle.currentState == Lifecycle.State.STARTED && pendingNetworkObserve) {
            handler?.postDelayed({
                // 防切后台/重建时的异常（比如 isAdded=false/detached=true/activity销毁）
                if (isStateInvalid()) return@postDelayed

                NetworkStateManager.instance.mNetworkStateCallback
                    .observeInFragment(this) { state ->

                        // 注册时立即收到的当前状态不分发给子类
                        if (!pendingNetworkObserve) {
                            onNetworkStateChanged(state)
                        }
                    }

                pendingNetworkObserve = false
            }, lazyLoadTime())
        }
    }
    /**
     * 请求电话权限
     */
    private fun requestPhoneStatePermission() {
        // With the permission already granted, the view model is told at once; otherwise the
        // system request runs and its callback (set in initView) calls onPermissionsGranted.
        activity?.let {
            val permissionsToRequest = mutableListOf<String>()
            if (ContextCompat.checkSelfPermission(it, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE)
            }
            if (permissionsToRequest.size == 0){
                mViewModel.onPermissionsGranted()
            } else {
                // The launcher is only set in initView, so before that this call does nothing.
                permissionLauncher?.launch(permissionsToRequest.toTypedArray())
            }
        }
    }

    /**
     * Each observer uses the fragment as lifecycle owner, so events arrive only while it is at
     * least started.
     */
    open fun createObserver() {
        Log.e("devlog", "base-createObserver")
        mViewModel.payBindEvent().observe(this) {
            Log.e("devlog", "base-收到事件")
            showPayBindDialog(it)
        }

        mViewModel.bigVerifyEvent().observe(this) {
            val info = mViewModel.withdrawInfo()
            // Example: isBig true and hasVerified() false opens the verify dialog with type 0,
            // whose button then calls verifyPass; any other case calls verifyPass directly.
            if (info != null && info.isBig && !mViewModel.hasVerified()) {
                showBigVerifyDialog(mViewModel.withdrawInfo()?.bigVerifyContent!!, 0)
            } else
                mViewModel.verifyPass()

        }

        mViewModel.confirmEvent().observe(this) {
            val info = mViewModel.withdrawInfo()
            // Same check as above, but type 1 makes the verify button ask for the phone-state
            // permission, which is also the direct path when no verification is needed.
            if (info != null && info.isBig && !mViewModel.hasVerified()) {
                showBigVerifyDialog(mViewModel.withdrawInfo()?.bigVerifyContent!!,1)
            } else
                requestPhoneStatePermission()

        }

        mViewModel.ignoredEvent().observe(this) {
        }

        mViewModel.payEvent().observe(this) {
            // 999 is also the ContinueEvent type that onContinueEvent acts on.
            showRewardAd(requireActivity(),999)
        }


        mViewModel.successDialogEvent().observe(this) {
            Log.e("devlog", "successDialogType:" + mViewModel.successDialogType())
        }
    }


    open fun initView(savedInstanceState: Bundle?) {
        // The guard keeps a recreated view from registering twice; onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        mViewModel.attachActivity(requireActivity())

        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            mViewModel.onPermissionsGranted()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default dialog theme and only drops the title.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The window is set up before inflation; if no dialog or activity exists yet,
        // setupDialogWindow changes nothing.
        setupDialogWindow()
         mDatabind =
            DataBindingUtil.inflate(inflater, layoutId(), container, false)
        mDatabind.lifecycleOwner = this
        return mDatabind.root
    }

    private fun createViewModel(): VM {
        // Scoped to this fragment, so the same instance comes back while the fragment keeps its
        // ViewModelStore.
        return ViewModelProvider(this).get(getVmClazz(this))
    }

    /**
     * activity is tested first so requireActivity() below cannot throw on a missing activity.
     */
    open fun isStateInvalid(): Boolean =
        activity == null
                || requireActivity().isFinishing
                || requireActivity().isDestroyed
                || !isAdded
                || isDetached



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reset so a recreated view registers the network observer again on its next resume.
        pendingNetworkObserve = true
        // mViewModel must exist before initView, which calls attachActivity on it.
        mViewModel = createViewModel()
        initView(savedInstanceState)
        createObserver()
        initData()
    }

    private fun setupDialogWindow() {
        val window = dialog?.window
        if (activity != null && window != null) {
            dialog?.setCanceledOnTouchOutside(true)
            dialog?.setCancelable(true)
            var windowAttr = window.attributes
            // gravity is Gravity.CENTER.
            windowAttr?.gravity = gravity
            // 使用ColorDrawable使Window的内容区域（内边距以内的区域，包括了阴影部分）是透明的，
            // 从而让我们能更好的控制伪dim区域
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.decorView.setBackgroundColor(Color.TRANSPARENT)
            // Dims what lies behind the window at 0.82, from 0 (none) to 1 (opaque).
            window.setDimAmount(0.82f)
            // The window fills the screen, so the layout decides where the visible content sits.
            windowAttr.width = WindowManager.LayoutParams.MATCH_PARENT
            windowAttr.height = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = windowAttr
        }
    }

    /**
     * Overload picked by a non-DialogInterface argument. The result is stored, the listener is
     * told, then dismissAllowingStateLoss closes the dialog even after state is saved; any
     * exception is only printed.
     */
    open fun onDismiss(result: Any? = null) {
        dismissResult = result
        notifyDismissListener()
        try {
            dismissAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The listener is told before the normal dismiss, which can throw once state has been saved.
     */
    override fun dismiss() {
        notifyDismissListener()
        super.dismiss()
    }


    private var gravity = Gravity.CENTER

    private fun notifyDismissListener() {
        dismissListener?.onDismiss()
    }

    /**
     * A remove of this fragment is committed before showing it again; any exception is printed and
     * swallowed, so a failed show leaves no dialog and no error to the caller.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.remove(this)
            ft.commit()
            super.show(manager, tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        onVisible()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler?.removeCallbacksAndMessages(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    override fun onCancel(dialog: DialogInterface) {
        // Back or a tap outside cancels the dialog without the dismiss paths above.
        super.onCancel(dialog)
        notifyDismissListener()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // 正在关闭时不再重复调用
        if (!isDismissing()) {
            super.onDismiss(dialog)
        }
    }

    fun setDismissListener(dismissListener: DismissListener) {
        this.dismissListener = dismissListener
    }

    open fun isDismissing(): Boolean {
        return dismissing
    }

    /**
     * The presenter is fetched once and reused. The adId is passed through setup, and the callback
     * wraps the same request.
     */
    fun showRewardAd(activity: Activity, adId: Int) {
        if (adPresenter == null) {
            adPresenter = BestInterFullRewardAdPresenter.getInstance(activity)
        }

        val adItem = AdRequest(activity, 5000)

        adItem.setup(adId, "", "")

        adItem.setListener(null)

        adPresenter?.showAd(
            activity,
            adItem.params(),
            AdRequestCallback(adItem)
        )
    }

    /**
     * 收到继续事件后，根据支付状态执行下一步提现操作
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onContinueEvent(event: ContinueEvent?) {
        // Only type 999 is handled; a null event or another type does nothing. payStatus 0 calls
        // submitWithdrawFirst and 1 calls submitWithdraw, and any other status submits nothing.
        when (event?.type) {
            999-> {
                when (mViewModel.payStatus()) {
                    0 -> mViewModel.submitWithdrawFirst(
                        mViewModel.withdrawInfo()
                    )
                    1 -> mViewModel.submitWithdraw(
                        mViewModel.withdrawInfo()
                    )
                }

            }
        }
    }

    /**
     * type 0 leads to verifyPass and any other value to the permission request; the close button
     * only dismisses. The view model is marked as verify-shown once the dialog is shown, not when
     * the button is tapped.
     */
    open fun showBigVerifyDialog(verifyContent: String, type: Int) {

        var verifyDialog = CommonDialog(activity, true)
        verifyDialog.setCanceledOnTouchOutside(true)
        val dialogContentView = View.inflate(activity, R.layout.dialog_withdraw_verify, null)
        val tvContent = dialogContentView.findViewById<TextView>(R.id.tv_msg)
        val tvVerify = dialogContentView.findViewById<TextView>(R.id.verify_btn)
        val closeView = dialogContentView.findViewById<ImageView>(R.id.closeIv)

        if (!TextUtils.isEmpty(verifyContent)) {
            // The content is rendered as HTML; empty content keeps the layout's own text.
            tvContent.text = Html.fromHtml(verifyContent)
        }
        tvVerify.setOnClickListener {
            verifyDialog.dismiss()
            if (type == 0)
                mViewModel.verifyPass()
            else {
                requestPhoneStatePermission()
            }
        }
        closeView.setOnClickListener { verifyDialog.dismiss() }
        verifyDialog.setView(dialogContentView)
        if (!verifyDialog.isShowing) {
            verifyDialog.show()
        }
        mViewModel.setVerifyShown(true)
    }
    private fun showPayBindDialog(type:Int){
        activity?.let {
            val builder = XPopup.Builder(it)
            val popupView= PayBindDialog(
                it,
                type,
                {
                    // Here it is the popup's callback value, not the activity: 2 binds the pay
                    // account, any other value binds the other pay type.
                    if (it == 2) {
                        mViewModel.bindPayAccount()
                    } else {
                        mViewModel.bindOtherPay()
                    }
                }
            )
            // The popup is attached to the builder's settings before being shown.
            builder.asCustom(popupView)
            popupView.show()
        }
    }

}
