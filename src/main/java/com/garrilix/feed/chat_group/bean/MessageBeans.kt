package com.garrilix.feed.chat_group.bean

import com.garrilix.common.bean.chat_group.ChatGroupMessageBean

/** The list items, one class per binder, converted from ChatGroupMessageBean by its type. */
class MessageLeftTextBean : ChatGroupMessageBean()

class MessageRightTextBean : ChatGroupMessageBean()

class MessageLeftRedEnvelopeBean : ChatGroupMessageBean()

class MessageLeftADBean : ChatGroupMessageBean()
