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
        assertNotNull(main.window.decorView.find("设置"))
    }
}
