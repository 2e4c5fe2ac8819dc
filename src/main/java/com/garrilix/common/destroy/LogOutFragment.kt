package com.garrilix.common.destroy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.garrilix.common.network.request
import unnamed.SpHelper

/** Account log-off: confirming logs off on the server, clears the local user data and closes. */
class LogOutFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "注销后账号的所有数据将被清除且无法恢复" })
            addView(Button(context).apply {
                text = "确认注销"
                setOnClickListener { logOff() }
            })
        }

    private fun logOff() = lifecycleScope.request<Any>("user/log_off") {
        SpHelper.clear()
        activity?.finish()
    }
}
