// Stand-in for XPopup's BasePopupView (not served on Maven Central): the subclass's layout shown on a
// dimmed background in a window of its own, above the activity and its dialogs.
package com.lxj.xpopup.core

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.FrameLayout

abstract class BasePopupView(context: Context) : FrameLayout(context) {
    private var dialog: Dialog? = null

    protected abstract fun getImplLayoutId(): Int

    protected open fun onCreate() {}

    open fun show(): BasePopupView {
        if (dialog == null) {
            setBackgroundColor(0x99000000.toInt())
            View.inflate(context, getImplLayoutId(), this)
            dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar).apply { setContentView(this@BasePopupView) }
            onCreate()
        }
        dialog!!.show()
        return this
    }

    open fun dismiss() {
        dialog?.dismiss()
    }

    fun isDismiss(): Boolean = dialog?.isShowing != true
}
