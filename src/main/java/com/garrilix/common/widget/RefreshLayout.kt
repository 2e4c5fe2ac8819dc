package com.garrilix.common.widget

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** Pull to refresh, switched on and off with setEnabledRefresh. */
class RefreshLayout(context: Context, attrs: AttributeSet?) : SwipeRefreshLayout(context, attrs) {
    fun setEnabledRefresh(enabled: Boolean) {
        isEnabled = enabled
    }
}
