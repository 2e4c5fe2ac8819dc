package com.garrilix.feed.chat_group.ui.dialog

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.garrilix.feed.R
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView

/** The input bar's popup: reports each text change, and on send the text, then clears and closes. */
class ChatGroupInputDialog(
    activity: Activity,
    private val onTextChanged: (String) -> Unit,
    private val onSend: (String) -> Unit
) : BasePopupView(activity) {
    override fun getImplLayoutId() = R.layout.dialog_chat_group_input

    override fun onCreate() {
        val input = findViewById<EditText>(R.id.etInput)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = onTextChanged(s.toString())
        })
        findViewById<android.view.View>(R.id.tvSend).setOnClickListener {
            onSend(input.text.toString())
            input.setText("")
            dismiss()
        }
    }

    companion object {
        fun show(activity: Activity?, onTextChanged: (String) -> Unit, onSend: (String) -> Unit): BasePopupView =
            XPopup.Builder(activity).asCustom(ChatGroupInputDialog(activity!!, onTextChanged, onSend)).show()
    }
}
