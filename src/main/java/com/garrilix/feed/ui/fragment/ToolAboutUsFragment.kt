/*
 * Runs the about page. initData fills the view model with the app version, prefixed with "v", and
 * a fixed slogan. initView binds that view model and a ProxyClick instance to the layout, then
 * sets up a title bar whose back button finishes the hosting activity. ProxyClick offers three
 * actions: a privacy-withdrawal dialog, the user agreement page and the third-party SDK list page.
 * The two pages open in WebViewActivity with URLs looked up in SpUtils under the same text used as
 * the page title.
 */
package com.garrilix.feed.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.garrilix.common.webview.WebViewActivity
import com.garrilix.feed.databinding.ToolAboutUsFragmentBinding
import com.garrilix.feed.ui.dialog.WithdrawPrivacyDialog
import com.garrilix.feed.viewmodel.ToolAboutUsViewModel
import com.garrilix.mvvm.base.BaseDbFragment
import com.lxj.xpopup.XPopup
import unnamed.AppUtils
import unnamed.PrivacyUtils
import unnamed.SpUtils

/**
 * 关于我们
 */
class ToolAboutUsFragment : BaseDbFragment<ToolAboutUsViewModel, ToolAboutUsFragmentBinding>() {
    override fun initData() {

        // A version name such as "1.2.0" is shown as "v1.2.0".
        mViewModel.version.value = "v" + AppUtils.getAppVersionName()
        mViewModel.slogan.value = "天天来福"

    }
    override fun initView(savedInstanceState: Bundle?) {
        mDatabind.vm = mViewModel
        mDatabind.click = ProxyClick()

        mDatabind.titleLayout.titleBar.setTitle("关于我们")
        mDatabind.titleLayout.titleBar.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: TitleBar) {
                activity?.finish()
            }
        })
    }
    inner class ProxyClick {
        fun showPrivacyDialog(){
            // Returns without showing anything when the user has not agreed to the privacy terms,
            // since there is nothing to withdraw.
            if (!PrivacyUtils.isAgreed()) return
            XPopup.Builder(activity)
                .asCustom(
                    WithdrawPrivacyDialog(
                        mActivity
                    ) {
                        // Runs as the dialog's callback and opens the system details screen for
                        // this app.
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // The "package:" URI scheme points the details screen at this app's own
                        // package.
                        intent.data = Uri.parse("package:" + mActivity.packageName)
                        mActivity.startActivity(intent)
                    }
                ).show()
        }
        fun openUserAgreement(){
            WebViewActivity.start(
                mActivity,
                SpUtils.getUrl("用户协议"),
                "用户协议",
                true
            )
        }
        fun openThirdPartySdkList(){
            WebViewActivity.start(
                mActivity,
                SpUtils.getUrl("第三方SDK列表"),
                "第三方SDK列表",
                true
            )
        }
    }
}
