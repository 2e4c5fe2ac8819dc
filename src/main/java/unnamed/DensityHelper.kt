/*
 * Converts pixels to dp rounded to the nearest: 3 px at density 2 gives 2 dp.
 */
package unnamed

import com.garrilix.feed.App

object DensityHelper {
    fun px2dp(px: Int): Int = (px / App.instance.resources.displayMetrics.density + 0.5f).toInt()
}
