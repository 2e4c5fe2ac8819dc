/*
 * Checks MainActivity startup through startMain. Declining consent leaves PrivacyUtils unagreed.
 * Agreeing stores the consent, saves the agreement and SDK-list URLs under their titles, and shows
 * the "设置" entry and the three group entries.
 */
package com.garrilix.feed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.PrivacyUtils
import unnamed.SpUtils

class MainActivityTest : AppTest() {
    @Test
    fun startAsksConsentLoadsConfigAndOffersPages() {
        startMain(agree = false)
        assertFalse(PrivacyUtils.isAgreed())
        val main = startMain(agree = true)
        assertTrue(PrivacyUtils.isAgreed())
        assertEquals(baseUrl + "page/agreement", SpUtils.getUrl("用户协议"))
        assertEquals(baseUrl + "page/sdk_list", SpUtils.getUrl("第三方SDK列表"))
        listOf("设置", "新人红包群", "福利红包群", "拼手速红包群").forEach { assertNotNull(main.window.decorView.find(it)) }
    }
}
