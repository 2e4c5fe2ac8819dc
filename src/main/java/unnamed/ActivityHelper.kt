package unnamed

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle

object ActivityHelper {
    /** The activity is started: on screen, not in the background. */
    fun isForeground(activity: FragmentActivity) = activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
}
