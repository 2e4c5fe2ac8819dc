package unnamed

import android.os.SystemClock

object ClickThrottle {
    private val lastTimes = mutableMapOf<String, Long>()

    /** False when the same key passed less than [intervalMillis] ago. */
    @Synchronized
    fun canClick(key: String, intervalMillis: Long): Boolean {
        val now = SystemClock.elapsedRealtime()
        val last = lastTimes[key]
        if (last != null && now - last < intervalMillis) return false
        lastTimes[key] = now
        return true
    }
}
