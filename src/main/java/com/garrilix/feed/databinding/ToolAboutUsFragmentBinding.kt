package com.garrilix.feed.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.garrilix.feed.R
import com.garrilix.feed.ui.fragment.ToolAboutUsFragment
import com.garrilix.feed.viewmodel.ToolAboutUsViewModel

/** Binding of tool_about_us_fragment, as the data-binding compiler would make it. */
class ToolAboutUsFragmentBinding(root: View) : ViewDataBinding(root) {
    val titleLayout = LayoutTitleBinding(root.findViewById(R.id.titleLayout))
    val tvVersion: TextView = root.findViewById(R.id.tvVersion)
    val tvSlogan: TextView = root.findViewById(R.id.tvSlogan)

    /** android:text="@{vm.version}" and "@{vm.slogan}". */
    var vm: ToolAboutUsViewModel? = null
        set(value) {
            field = value
            value?.version?.observe(lifecycleOwner!!) { tvVersion.text = it }
            value?.slogan?.observe(lifecycleOwner!!) { tvSlogan.text = it }
        }

    /** The buttons' android:onClick="@{() -> click.…()}". */
    var click: ToolAboutUsFragment.ProxyClick? = null
        set(value) {
            field = value
            root.findViewById<View>(R.id.btnPrivacy).setOnClickListener { value?.showPrivacyDialog() }
            root.findViewById<View>(R.id.btnUserAgreement).setOnClickListener { value?.openUserAgreement() }
            root.findViewById<View>(R.id.btnThirdPartySdk).setOnClickListener { value?.openThirdPartySdkList() }
        }

    companion object {
        @JvmStatic
        fun bind(view: View) = ToolAboutUsFragmentBinding(view)
    }
}
