/*
 * Reads the app's version code and name from its package info; a missing name gives an empty
 * string.
 */
package unnamed

import com.garrilix.feed.App

object AppUtils {
    private val info get() = App.instance.packageManager.getPackageInfo(App.instance.packageName, 0)

    @Suppress("DEPRECATION")
    fun getAppVersionCode(): Int = info.versionCode
    fun getAppVersionName(): String = info.versionName ?: ""
}
