package com.garrilix.feed.ui.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrilix.common.bean.AboutBean
import com.garrilix.feed.R

/** The settings rows: text and a notice dot. */
class UserSettingAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val data = mutableListOf<AboutBean>()
    private var onItemClick: ((UserSettingAdapter, View, Int) -> Unit)? = null

    @SuppressLint("NotifyDataSetChanged")
    fun setList(list: Collection<AboutBean>?) {
        data.clear()
        list?.let { data.addAll(it) }
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: (UserSettingAdapter, View, Int) -> Unit) {
        onItemClick = listener
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_user_setting, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]
        holder.itemView.findViewById<TextView>(R.id.tvText).text = item.text
        holder.itemView.findViewById<View>(R.id.vNotice).visibility = if (item.notice == true) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { onItemClick?.invoke(this, it, holder.bindingAdapterPosition) }
    }
}
