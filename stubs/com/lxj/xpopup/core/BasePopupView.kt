// Stand-in for XPopup's BasePopupView (not served on Maven Central): the subclass's layout shown as
// a dimmed overlay on the activity's content view.
package com.lxj.xpopup.core

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

abstract class BasePopupView(context: Context) : FrameLayout(context) {
    private var created = false

    protected abstract fun getImplLayoutId(): Int

    protected open fun onCreate() {}

    open fun show(): BasePopupView {
        if (!created) {
            created = true
            setBackgroundColor(0x99000000.toInt())
            isClickable = true
            View.inflate(context, getImplLayoutId(), this)
            onCreate()
        }
        if (parent == null) {
            (context as Activity).findViewById<ViewGroup>(android.R.id.content).addView(this, LayoutParams(-1, -1))
        }
        return this
    }

    open fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }

    fun isDismiss(): Boolean = parent == null
}
