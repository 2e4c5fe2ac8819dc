package com.garrilix.feed.databinding

import android.view.View
import com.garrilix.feed.R
import com.hjq.bar.TitleBar

/** Binding of layout_title, as the data-binding compiler would make it. */
class LayoutTitleBinding(val root: View) {
    val titleBar: TitleBar = root.findViewById(R.id.titleBar)
}
