/*
 * Multitype binders for chat rows: the three text kinds share one layout and differ only in
 * alignment, while the envelope binder fills name, title and status and passes taps to a listener.
 * The private helpers inflate a layout into a bare ViewHolder and set a TextView's text by id, so
 * each bind looks its views up again.
 */
package unnamed

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrilix.common.bean.chat_group.ChatGroupMessageBean
import com.garrilix.feed.R
import com.garrilix.feed.chat_group.bean.MessageLeftADBean
import com.garrilix.feed.chat_group.bean.MessageLeftRedEnvelopeBean
import com.garrilix.feed.chat_group.bean.MessageLeftTextBean
import com.garrilix.feed.chat_group.bean.MessageRightTextBean
import me.drakeet.multitype.ItemViewBinder

interface OnRedEnvelopeClickListener {
    fun onRedEnvelopeClick(redEnvelopeBean: MessageLeftRedEnvelopeBean)
}

/**
 * An anonymous subclass, since RecyclerView.ViewHolder is abstract.
 */
private fun holder(inflater: LayoutInflater, layout: Int, parent: ViewGroup) =
    object : RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {}

private fun RecyclerView.ViewHolder.text(id: Int, text: CharSequence?) {
    itemView.findViewById<TextView>(id).text = text
}

/** A text bubble with the sender's name, on the left or (the user's own) on the right. */
open class MessageTextBinder<T : ChatGroupMessageBean>(private val right: Boolean) :
    ItemViewBinder<T, RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) =
        holder(inflater, R.layout.item_message_text, parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: T) {
        (holder.itemView as LinearLayout).gravity = if (right) Gravity.END else Gravity.START
        holder.text(R.id.tvName, item.name)
        holder.text(R.id.tvMsg, item.msg)
    }
}

class MessageLeftTextBinder : MessageTextBinder<MessageLeftTextBean>(false)

class MessageRightTextBinder : MessageTextBinder<MessageRightTextBean>(true)

class MessageLeftADBinder : MessageTextBinder<MessageLeftADBean>(false)

/** An envelope: bright while unclaimed, grey with its status once claimed, expired, invalid or run out. */
class MessageLeftRedEnvelopeBinder(private val listener: OnRedEnvelopeClickListener) :
    ItemViewBinder<MessageLeftRedEnvelopeBean, RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) =
        holder(inflater, R.layout.item_message_red_envelope, parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: MessageLeftRedEnvelopeBean) {
        holder.text(R.id.tvName, item.name)
        // Types 3 and 4 always show 新人红包; any other type shows its own msg.
        holder.text(R.id.tvRedTitle, if (item.hb_type == 3 || item.hb_type == 4) "新人红包" else item.msg)
        // Statuses 2 to 5 get their labels; 1 and any unknown value show 领取红包.
        holder.text(R.id.tvRedStatus, STATUS[item.hb_status] ?: "领取红包")
        val envelope = holder.itemView.findViewById<View>(R.id.llRedEnvelope)
        // Only status 1 is red; every other status, known or not, is grey.
        envelope.setBackgroundColor(if (item.hb_status == 1) Color.rgb(229, 57, 53) else Color.rgb(117, 117, 117))
        // Taps pass through in every status, so the listener decides what a tap on a claimed
        // envelope does.
        envelope.setOnClickListener { listener.onRedEnvelopeClick(item) }
    }

    companion object {
        private val STATUS = mapOf(2 to "已领取", 3 to "已过期", 4 to "已失效", 5 to "已领完")
    }
}
