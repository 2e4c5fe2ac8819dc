package com.garrilix.feed.chat_group.helper

import android.content.Context
import androidx.core.os.bundleOf
import com.garrilix.feed.chat_group.ui.fragment.ChatGroupFragment
import com.garrilix.mvvm.ui.BaseReplaceFragmentActivity

/** The one way into a chat group: ChatGroupFragment with its type, name and the legal-jump flag. */
object ChatGroupJumpHelper {
    fun jump(context: Context, groupType: Int, groupName: String) {
        val fragment = ChatGroupFragment()
        fragment.arguments = bundleOf(
            "chat_group_type" to groupType,
            "chat_group_name" to groupName,
            "chat_group_is_legal_jump" to true
        )
        BaseReplaceFragmentActivity.start(fragment, context)
    }
}
