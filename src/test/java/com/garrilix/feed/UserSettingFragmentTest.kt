/*
 * Tests the settings page opened from MainActivity's "设置" entry: its rows, update checks, the
 * about and web rows, privacy withdrawal, account log-off, the background-voice switch, back
 * navigation and error toasts. openSettings stores the opened activity in page, which notice() and
 * the assertions read, so it has to run first in each test. Tests change server fields or SpUtils
 * values between clicks to steer the next response.
 */
package com.garrilix.feed

import android.app.AlertDialog
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.garrilix.common.webview.WebViewActivity
import com.garrilix.feed.ui.adapter.UserSettingAdapter
import com.garrilix.feed.ui.dialog.WithdrawPrivacyDialog
import com.garrilix.feed.ui.fragment.ToolAboutUsFragment
import com.garrilix.mvvm.ui.BaseReplaceFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.PrivacyUtils
import unnamed.SpUtils
import java.math.BigDecimal

class UserSettingFragmentTest : AppTest() {
    /**
     * Set on every openSettings call; reopening replaces it with the new activity.
     */
    private lateinit var page: BaseReplaceFragmentActivity

    private fun openSettings(): UserSettingAdapter {
        page = open("设置")
        val list = page.findViewById<RecyclerView>(R.id.rvSetting)
        // The rows are not there the moment the page opens, so it waits until at least one child
        // is laid out before returning the adapter.
        idleUntil { list.childCount > 0 }
        return list.adapter as UserSettingAdapter
    }

    /**
     * Visibility of the vNotice badge in the first row, which the update test expects to follow
     * whether a newer version was found.
     */
    private fun notice() = page.findViewById<RecyclerView>(R.id.rvSetting).getChildAt(0)
        .findViewById<View>(R.id.vNotice).visibility

    @Test
    fun listShowsServerRows() {
        val adapter = openSettings()
        assertEquals(listOf(1, 2, 3, 4, 8, 9), adapter.data.map { it.id })
        listOf("检查更新", "用户协议", "关于我们", "隐私政策", "撤回隐私授权", "注销账号")
            .forEach { assertNotNull(it, page.window.decorView.find(it)) }
    }

    @Test
    fun checkUpdateShowsNewerVersionThenLatest() {
        openSettings()
        page.window.decorView.click("检查更新")
        // The first check's dialog title names 1.0.2 and shows the badge. After
        // server.latestVersion is set to 1, the same click toasts the up-to-date message and hides
        // the badge.
        idleUntil { shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title == "发现新版本 1.0.2" }
        assertEquals(View.VISIBLE, notice())

        server.latestVersion = 1
        page.window.decorView.click("检查更新")
        idleUntil { ShadowToast.getTextOfLatestToast() == "当前已是最新版本" }
        assertEquals(View.GONE, notice())
    }

    @Test
    fun aboutRowOpensAboutPage() {
        openSettings()
        page.window.decorView.click("关于我们")
        val about = follow(page, BaseReplaceFragmentActivity::class.java)
        assertTrue(about.supportFragmentManager.fragments.single() is ToolAboutUsFragment)
    }

    @Test
    fun withdrawPrivacyOpensAppDetailsOnlyWithConsent() {
        openSettings()
        page.window.decorView.click("撤回隐私授权")
        popup()!!.findViewById<View>(R.id.tvConfirm).performClick()
        val next = shadowOf(page).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.action)
        // The data URI must name this app's package.
        assertEquals("package:com.garrilix.feed", next.dataString)

        SpUtils.putBoolean(PrivacyUtils.KEY, false)
        page.window.decorView.click("撤回隐私授权")
        // Without consent the click must not open WithdrawPrivacyDialog; the assertion also passes
        // if popup() returns null.
        assertFalse(popup() is WithdrawPrivacyDialog)
    }

    @Test
    fun logOffClearsServerAndLocalDataAndCloses() {
        openSettings()
        // Local and server state are set first, so the log-off can be shown to reset both. The
        // voice flag ends false and the balance 0.00, while the agreement URL and consent survive.
        SpUtils.putBoolean("IS_OPEN_BACKGROUND_VOICE", true)
        server.money = BigDecimal("3.00")
        page.window.decorView.click("注销账号")
        val logOff = follow(page, BaseReplaceFragmentActivity::class.java)
        logOff.window.decorView.click("确认注销")
        idleUntil { logOff.isFinishing }
        assertFalse(SpUtils.getBoolean("IS_OPEN_BACKGROUND_VOICE"))
        assertEquals(baseUrl + "page/agreement" to true, SpUtils.getUrl("用户协议") to PrivacyUtils.isAgreed())
        assertEquals(BigDecimal("0.00"), server.money)
    }

    @Test
    fun otherRowOpensWebPage() {
        openSettings()
        page.window.decorView.click("隐私政策")
        val web = follow(page, WebViewActivity::class.java)
        assertEquals("隐私政策", web.intent.getStringExtra(WebViewActivity.KEY_TITLE))
        // Checks the URL the WebView actually loaded, baseUrl plus "page/privacy", not only the
        // intent extra.
        assertEquals(baseUrl + "page/privacy", shadowOf(web.window.decorView.first(WebView::class.java)).lastLoadedUrl)
    }

    @Test
    fun voiceSwitchIsStoredAndShownOnReopen() {
        openSettings()
        page.findViewById<View>(R.id.voiceSwitch).performClick()
        assertTrue(SpUtils.getBoolean("IS_OPEN_BACKGROUND_VOICE"))
        // Reopening builds a new page, so isSelected here shows the switch reads the stored flag.
        openSettings()
        assertTrue(page.findViewById<View>(R.id.voiceSwitch).isSelected)
    }

    @Test
    fun titleBackFinishes() {
        openSettings()
        page.window.decorView.click("返回")
        assertTrue(page.isFinishing)
    }

    @Test
    fun serverErrorIsToasted() {
        val main = startMain()
        // The property is changed after startMain and before the settings click; the expected
        // toast names the unmatched path missing/user/about_list.
        System.setProperty("api.base.url", baseUrl + "missing/")
        main.window.decorView.click("设置")
        follow(main, BaseReplaceFragmentActivity::class.java)
        idleUntil { ShadowToast.getTextOfLatestToast() == "接口不存在: missing/user/about_list" }
    }
}
