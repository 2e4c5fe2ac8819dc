/*
 * A dialog fragment that builds its views in code: a three-column grid filled from the server's
 * prize list, with a draw button under it. A draw asks the server for the result, toasts the money
 * field of the reply, runs the listener from setOnLotteryListener and closes. Both requests are
 * started on the fragment's lifecycleScope.
 */
package com.garrilix.feed.ui.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.garrilix.common.helper.ToastHelper
import com.garrilix.common.network.request

/** The nine-cell lottery: draws one of the server's 9 prizes, then runs the listener and closes. */
class NineLotteryFragment : DialogFragment() {
    /**
     * Stays null until setOnLotteryListener is called; a draw then runs no callback.
     */
    private var onLottery: (() -> Unit)? = null

    fun setOnLotteryListener(listener: () -> Unit) {
        onLottery = listener
    }

    fun showDialog(manager: FragmentManager) = show(manager, "nine_lottery")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val grid = GridLayout(inflater.context).apply { columnCount = 3 }
        // The grid goes back empty and fills when the list arrives; a null list leaves it empty.
        lifecycleScope.request<List<String>>("lottery/prizes") { prizes ->
            prizes?.forEach { prize ->
                grid.addView(TextView(grid.context).apply {
                    // Each prize string gets the 元 suffix, so 5.00 shows as 5.00元.
                    text = "${prize}元"
                    gravity = Gravity.CENTER
                    setPadding(24, 24, 24, 24)
                })
            }
        }
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(grid)
            addView(Button(context).apply {
                text = "抽奖"
                setOnClickListener { draw() }
            })
        }
    }

    private fun draw() = lifecycleScope.request<Map<String, Any>>("lottery/draw") {
        ToastHelper.show("恭喜抽中${it?.get("money")}元")
        onLottery?.invoke()
        dismiss()
    }

    companion object {
        fun newInstance() = NineLotteryFragment()
    }
}
