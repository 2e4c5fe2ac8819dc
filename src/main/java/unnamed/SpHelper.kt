package unnamed

import android.content.Context
import com.garrilix.feed.App

/** The app's local key-value store. */
object SpHelper {
    private val sp get() = App.instance.getSharedPreferences("app", Context.MODE_PRIVATE)

    fun getBoolean(key: String): Boolean = sp.getBoolean(key, false)
    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
    fun getString(key: String, default: String): String = sp.getString(key, default) ?: default
    fun putString(key: String, value: String?) = sp.edit().putString(key, value).apply()
    fun getInt(key: String, default: Int): Int = sp.getInt(key, default)
    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()

    /** The config URL stored under the page's name, e.g. 用户协议. */
    fun getUrl(name: String): String = getString("url_$name", "")
    fun putUrl(name: String, url: String) = putString("url_$name", url)

    /** Drops all local user data; the app's config URLs and the privacy consent stay. */
    fun clear() {
        val edit = sp.edit()
        sp.all.keys.filterNot { it.startsWith("url_") || it == PrivacyUtils.KEY }.forEach { edit.remove(it) }
        edit.apply()
    }
}

typealias SpUtils = SpHelper
