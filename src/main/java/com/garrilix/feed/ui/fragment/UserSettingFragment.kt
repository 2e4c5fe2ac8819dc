/*
 * Runs the settings screen. initData requests the about list and restores the background-voice
 * switch from SpUtils. The aboutList observer fills the adapter and records where the item with id
 * 1 sits. A click on an item is dispatched by that item's id. For id 1, the update-check result
 * comes back through the updateInfo observer, which either toasts or shows an update dialog and
 * sets the notice flag on the version item. That flag can change only after the about list has
 * arrived, because until then versionItemIndex stays -1.
 */
package com.garrilix.feed.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.recyclerview.widget.GridLayoutManager
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.garrilix.common.bean.UpdateInfoBean
import com.garrilix.common.destroy.LogOutFragment
import com.garrilix.common.webview.WebViewActivity
import com.garrilix.feed.databinding.FragmentUserSettingBinding
import com.garrilix.feed.ui.adapter.UserSettingAdapter
import com.garrilix.feed.ui.dialog.WithdrawPrivacyDialog
import com.garrilix.feed.viewmodel.UserSettingViewModel
import com.garrilix.mvvm.base.BaseDbFragment
import com.garrilix.mvvm.ext.setupRecyclerView
import com.lxj.xpopup.XPopup
import unnamed.AppUtils
import unnamed.PrivacyUtils
import unnamed.SpUtils
import unnamed.ToastUtils
import unnamed.UpdateDialog

/**
 * 设置中心
 */
class UserSettingFragment : BaseDbFragment<UserSettingViewModel, FragmentUserSettingBinding>() {
    /**  版本检查条目在列表中的位置，未找到时为 -1  */
    private var versionItemIndex = -1

    /**
     * Created on first use, so the observers and the click handler all share one adapter.
     */
    private val userSettingAdapter by lazy {
        UserSettingAdapter()
    }

    /**
     * A null result means the check found no update to offer.
     */
    private fun onUpdateInfoChanged(updateInfoBean: UpdateInfoBean?) {
        // The result can arrive after the view is gone, so it is ignored then.
        if (isPageDestroyed()) return
        if (null == updateInfoBean) {
            ToastUtils.show("当前已是最新版本")
            // Clears the notice only when it is currently set, which avoids a needless item
            // refresh.
            if (versionItemIndex != -1 && userSettingAdapter.data[versionItemIndex].notice == true) {
                setVersionNotice(false)
            }
        } else {
            //判断如果新版本号不等于当前版本号,那么提示升级
            if (updateInfoBean.version != AppUtils.getAppVersionCode()) UpdateDialog().showUpdate(
                this@UserSettingFragment, updateInfoBean
            )
            else ToastUtils.show("当前已是最新版本")

            // Compares for inequality, not order: server version 12 against installed version 11
            // shows the dialog and sets the notice; 11 against 11 toasts and clears it.
            setVersionNotice(updateInfoBean.version != AppUtils.getAppVersionCode())
        }
    }
    private fun setVersionNotice(notice: Boolean?) {
        // Does nothing when the list has no item with id 1.
        if (versionItemIndex != -1) {
            userSettingAdapter.data[versionItemIndex].notice = notice
            userSettingAdapter.notifyItemChanged(versionItemIndex)
        }
    }
    @SuppressLint("NotifyDataSetChanged")
    private fun initRecyclerView(){
        // A grid with a span count of 1 lays the items out as a single-column list.
        mDatabind.rvSetting.setupRecyclerView(GridLayoutManager(context, 1), userSettingAdapter,false)
        userSettingAdapter.setOnItemClickListener { _, _, position ->
            when (userSettingAdapter.data[position].id) {
                1 -> mViewModel.checkUpdate(AppUtils.getAppVersionCode().toString())
                3 -> startFragment(ToolAboutUsFragment())
                8   -> ProxyClick().showPrivacyDialog()
                9   -> ProxyClick().openLogOut()
                else -> {
                    WebViewActivity.start(
                        mActivity,
                        userSettingAdapter.data[position].url, userSettingAdapter.data[position].text, true
                    )
                }
            }
        }
    }
    override fun initView(savedInstanceState: Bundle?) {
        mDatabind.vm = mViewModel
        mDatabind.click = ProxyClick()

        mDatabind.titleLayout.titleBar.setTitle("设置")
        mDatabind.titleLayout.titleBar.setOnTitleBarListener(object :OnTitleBarListener{
            override fun onLeftClick(titleBar: TitleBar) {
                activity?.finish()
            }
        })
        initRecyclerView()
    }
    override fun createObserver() {
        super.createObserver()
        mViewModel.aboutList.observe(viewLifecycleOwner){
            // indexOfFirst yields -1 when no item matches, and the elvis operator also gives -1
            // for a null list.
            versionItemIndex = it.aboutList?.indexOfFirst { about->
                about.id == 1
            } ?:-1
            userSettingAdapter.setList(it.aboutList)
        }
        mViewModel.updateInfo.observe(viewLifecycleOwner){
            onUpdateInfoChanged(it)
        }
    }
    override fun initData() {
        mViewModel.requestAboutList()
        // This key is shared with toggleBackgroundVoice, which writes the switch state back.
        val isOpenBackgroundVoice = SpUtils.getBoolean("IS_OPEN_BACKGROUND_VOICE")
        mDatabind.voiceSwitch.isSelected = isOpenBackgroundVoice
    }
    inner class ProxyClick {
        fun showPrivacyDialog(){
            if (!PrivacyUtils.isAgreed()) return
            XPopup.Builder(activity)
                .asCustom(
                    WithdrawPrivacyDialog(
                        mActivity
                    ) {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.data = Uri.parse("package:" + mActivity.packageName)
                        mActivity.startActivity(intent)
                    }
                ).show()
        }
        fun openLogOut() {
            startFragment(LogOutFragment())
        }
        fun toggleBackgroundVoice() {
            // The selected state is flipped first, so the value saved on the next line is the new
            // one.
            mDatabind.voiceSwitch.isSelected = !mDatabind.voiceSwitch.isSelected
            SpUtils.putBoolean("IS_OPEN_BACKGROUND_VOICE", mDatabind.voiceSwitch.isSelected)
        }
    }
}
