package com.garrilix.feed.databinding

import android.view.View
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.garrilix.feed.R
import com.garrilix.feed.ui.fragment.UserSettingFragment
import com.garrilix.feed.viewmodel.UserSettingViewModel

/** Binding of fragment_user_setting, as the data-binding compiler would make it. */
class FragmentUserSettingBinding(root: View) : ViewDataBinding(root) {
    val titleLayout = LayoutTitleBinding(root.findViewById(R.id.titleLayout))
    val rvSetting: RecyclerView = root.findViewById(R.id.rvSetting)
    val voiceSwitch: View = root.findViewById(R.id.voiceSwitch)

    var vm: UserSettingViewModel? = null

    /** android:onClick="@{() -> click.toggleBackgroundVoice()}" on voiceSwitch. */
    var click: UserSettingFragment.ProxyClick? = null
        set(value) {
            field = value
            voiceSwitch.setOnClickListener { value?.toggleBackgroundVoice() }
        }

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentUserSettingBinding(view)
    }
}
