/*
 * Drives the about page reached from the "设置" page's "关于我们" row. It checks the page texts, the
 * consent-gated privacy withdrawal, the two web pages built from config URLs, and the title back
 * button.
 */
package com.garrilix.feed

import android.provider.Settings
import android.view.View
import com.garrilix.common.webview.WebViewActivity
import com.garrilix.mvvm.ui.BaseReplaceFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import unnamed.PrivacyUtils
import unnamed.SpUtils

class ToolAboutUsFragmentTest : AppTest() {
    /**
     * Opens the "设置" page, clicks "关于我们" and follows the BaseReplaceFragmentActivity that click
     * started, so each test begins on a fresh about page.
     */
    private fun openAbout(): BaseReplaceFragmentActivity {
        val settings = open("设置")
        settings.window.decorView.click("关于我们")
        return follow(settings, BaseReplaceFragmentActivity::class.java)
    }

    @Test
    fun showsVersionAndSlogan() {
        val about = openAbout()
        assertNotNull(about.window.decorView.find("v1.0.0"))
        assertNotNull(about.window.decorView.find("天天来福"))
    }

    @Test
    fun privacyButtonOpensAppDetailsOnlyWithConsent() {
        val about = openAbout()
        about.window.decorView.click("撤回隐私授权")
        popup()!!.findViewById<View>(R.id.tvConfirm).performClick()
        // With consent stored, confirming the popup must start the system app-details settings
        // screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(about).nextStartedActivity.action)

        // Clearing the consent flag directly makes the same button show no popup at all.
        SpUtils.putBoolean(PrivacyUtils.KEY, false)
        about.window.decorView.click("撤回隐私授权")
        assertNull(popup())
    }

    @Test
    fun agreementAndSdkListOpenConfigUrls() {
        val about = openAbout()
        for ((button, page) in listOf("用户协议" to "agreement", "第三方SDK列表" to "sdk_list")) {
            about.window.decorView.click(button)
            val web = shadowOf(about).nextStartedActivity
            // Each button opens WebViewActivity with baseUrl plus "page/" and the page name, and
            // passes the button text as the title.
            assertEquals(baseUrl + "page/$page", web.getStringExtra(WebViewActivity.KEY_URL))
            assertEquals(button, web.getStringExtra(WebViewActivity.KEY_TITLE))
        }
    }

    @Test
    fun titleBackFinishes() {
        val about = openAbout()
        about.window.decorView.click("返回")
        assertTrue(about.isFinishing)
    }
}
