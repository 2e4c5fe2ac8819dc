/*
 * Keeps the privacy consent as a stored boolean; a missing value reads as not agreed.
 */
package unnamed

object PrivacyUtils {
    const val KEY = "KEY_PRIVACY_AGREED"

    fun isAgreed(): Boolean = SpHelper.getBoolean(KEY)
    fun agree() = SpHelper.putBoolean(KEY, true)
}
