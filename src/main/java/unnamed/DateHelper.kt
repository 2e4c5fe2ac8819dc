/*
 * Formats today's date and keeps once-a-day flags in SpHelper.
 */
package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateHelper {
    fun getCurrentDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    /** Was flag [flag] set today? Sets it. */
    fun checkDateFlag(flag: Int): Boolean {
        val key = "KEY_DATE_FLAG_$flag"
        val today = getCurrentDate()
        // Comparing stored date strings makes the first call on a day return false and every later
        // call that day true.
        val setToday = SpHelper.getString(key, "") == today
        SpHelper.putString(key, today)
        return setToday
    }
}
