package com.garrilix.feed.chat_group.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garrilix.common.bean.chat_group.ChatGroupResultBean
import com.google.gson.Gson

/** The claimed envelope's money; closing returns it as chat_group_get_money with RESULT_OK. */
class ChatGroupResultFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val result = Gson().fromJson(requireArguments().getString("chat_group_take_red_result"), ChatGroupResultBean::class.java)
        val money = result.hongbao_money ?: "0.00"
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(context).apply {
                text = (if (result.is_newer_red == true) "新人红包\n" else "") + "恭喜获得${money}元"
                textSize = 24f
            })
            addView(Button(context).apply {
                text = "收下"
                setOnClickListener {
                    requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra("chat_group_get_money", money))
                    requireActivity().finish()
                }
            })
        }
    }
}
