package com.garrilix.feed.databinding

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.garrilix.common.bean.chat_group.ChatGroupPageBean
import com.garrilix.common.network.Resource
import com.garrilix.common.network.Status
import com.garrilix.common.widget.RefreshLayout
import com.garrilix.feed.R
import com.garrilix.feed.chat_group.ui.fragment.ChatGroupFragment
import com.garrilix.feed.viewmodel.ChatGroupViewModel

/** Binding of fragment_chat_group, as the data-binding compiler would make it. */
class FragmentChatGroupBinding(root: View) : ViewDataBinding(root) {
    class InputBinding(val root: View) {
        val ivSend: View = root.findViewById(R.id.ivSend)
    }

    class WithdrawProgressBinding(val root: View) {
        val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
        val tvProgress: TextView = root.findViewById(R.id.tvProgress)
    }

    class MoneyRegionBinding(val root: View)

    val flStatusBar: View = root.findViewById(R.id.flStatusBar)
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val refreshLayout: RefreshLayout = root.findViewById(R.id.refreshLayout)
    val rvMessage: RecyclerView = root.findViewById(R.id.rvMessage)
    val tvState: TextView = root.findViewById(R.id.tvState)
    val includeInput = InputBinding(root.findViewById(R.id.includeInput))
    val includeMoneyWithdrawProgress = WithdrawProgressBinding(root.findViewById(R.id.includeMoneyWithdrawProgress))
    val includeMoneyRegion = MoneyRegionBinding(root.findViewById(R.id.includeMoneyRegion))

    /** The state view's reload calls fragment.onReload(). */
    var fragment: ChatGroupFragment? = null
        set(value) {
            field = value
            tvState.setOnClickListener { if (resource?.status == Status.ERROR) value?.onReload() }
        }

    /** The back, withdraw, video-withdraw and send buttons call the controller. */
    var controller: ChatGroupFragment.Controller? = null
        set(value) {
            field = value
            root.findViewById<View>(R.id.tvBack).setOnClickListener { value?.onBackClick() }
            root.findViewById<View>(R.id.btnWithdraw).setOnClickListener { value?.onWithdrawClick() }
            root.findViewById<View>(R.id.btnVideoWithdraw).setOnClickListener { value?.onVideoWithdrawClick() }
            includeInput.ivSend.setOnClickListener { value?.onSendClick(1) }
        }

    /** android:text="@{viewModel.userMoney}". */
    var viewModel: ChatGroupViewModel? = null
        set(value) {
            field = value
            value?.userMoney?.observe(lifecycleOwner!!) { root.findViewById<TextView>(R.id.tvMoney).text = "余额：${it}元" }
        }

    /** Loading or error (with its message and a reload) over the list; nothing once loaded. */
    var resource: Resource<ChatGroupPageBean>? = null
        set(value) {
            field = value
            tvState.visibility = if (value == null || value.status == Status.SUCCESS) View.GONE else View.VISIBLE
            tvState.text = if (value?.status == Status.ERROR) "${value.message}\n点击重新加载" else "加载中…"
        }

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentChatGroupBinding(view)
    }
}
