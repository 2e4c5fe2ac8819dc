package com.garrilix.feed.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.common.withdraw.tixian.WithdrawBaseViewModel
import com.garrilix.feed.R

/** Binding of dialog_withdraw, as the data-binding compiler would make it. */
class DialogWithdrawBinding(root: View) : ViewDataBinding(root) {
    val tvAmount: TextView = root.findViewById(R.id.tvAmount)
    val btnConfirm: View = root.findViewById(R.id.btnConfirm)
    val ivClose: View = root.findViewById(R.id.ivClose)

    /** android:text="@{vm.amount}" and android:onClick="@{() -> vm.confirm()}". */
    var vm: WithdrawBaseViewModel? = null
        set(value) {
            field = value
            value?.amount?.observe(lifecycleOwner!!) { tvAmount.text = it }
            btnConfirm.setOnClickListener { value?.confirm() }
        }

    companion object {
        @JvmStatic
        fun bind(view: View) = DialogWithdrawBinding(view)
    }
}
