// Stand-in for com.hjq.bar's TitleBar (not served on Maven Central): a back button and a title.
package com.hjq.bar

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Only onLeftClick exists in this stub; the library's listener also offers onTitleClick and
 * onRightClick.
 */
interface OnTitleBarListener {
    fun onLeftClick(titleBar: TitleBar) {}
}

class TitleBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val titleView = TextView(context)
    private var listener: OnTitleBarListener? = null

    init {
        addView(TextView(context).apply {
            text = "返回"
            setPadding(24, 24, 48, 24)
            setOnClickListener { listener?.onLeftClick(this@TitleBar) }
        })
        addView(titleView)
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setOnTitleBarListener(listener: OnTitleBarListener) {
        this.listener = listener
    }
}
