package com.garrilix.common.bean.chat_group

/**
 * One chat message. type: 1 red envelope, 2 text from others, 3 the user's own text, 4 ad.
 * Envelopes: hb_type 1 normal, 2 small, 3/4 newer; hb_status 1 unclaimed, 2 claimed, 3 expired,
 * 4 invalid, 5 run out; expire in seconds.
 */
open class ChatGroupMessageBean {
    var type: Int = 0
    var msg: String? = null
    var name: String? = null
    var touxiang: String? = null
    var hongbao_id: String? = null
    var hb_type: Int? = null
    var ad_status: Int? = null
    var expire: Int? = null
    var hb_status: Int? = null
    var group_type: Int? = null
}

/** Envelopes claimed (lq_num) of those the withdraw task needs (total_num). */
class ChatGroupHbTxTask(val total_num: Int?, val lq_num: Int?)

/** The video withdraw task: videos needed and watched, payouts left today, has_de_tx 1 hides it. */
class ChatGroupEwTxTask(var sy_dk_num: Int?, var user_video_num: Int?, var video_num: Int?, var has_de_tx: Int?)

class ChatGroupPageBean(
    val pageActionType: Int?,
    val pullMoreAddPosition: Int?,
    val list: List<ChatGroupMessageBean>?,
    val finish: Boolean?,
    val people_num: Int?,
    val user_money: String?,
    val sy_dk_num: Int?,
    val user_video_num: Int?,
    val video_num: Int?,
    val has_de_tx: Int?,
    val hb_tx_task: ChatGroupHbTxTask?,
    val ad_msg_rate: Int?,
    val appear_ad_msg_num: Int?,
    val static_oper_time: Int?,
    val cpad_switch_reward_run_view: Int?,
    val cpad_switch_mrscjrhbqym: Int?
)

class ChatGroupPageRefreshBean(
    var user_money: String? = null,
    var ew_tx_task: ChatGroupEwTxTask? = ChatGroupEwTxTask(null, null, null, null),
    var hb_tx_task: ChatGroupHbTxTask? = null
)

class ChatGroupRandomMessageBean(val list: List<ChatGroupMessageBean>?)

class ChatGroupFeedMessageBean(val list: List<ChatGroupMessageBean>?)

class ChatGroupMessageBackBean(val list: List<ChatGroupMessageBean>?)

class ChatGroupGetNextRedBean(val finish: Boolean?, val list: List<ChatGroupMessageBean>?)

class ChatGroupNewerRedExpireBean(val is_expire: Boolean?)

class ChatGroupResultBean(
    val hongbao_money: String?,
    val xehb_num: String?,
    var is_newer_red: Boolean? = null,
    var group_type: Int? = null
)
