package com.garrilix.common.event

/** The end of an envelope's ad for the chat group page with this hash code. */
class ChatGroupFinishEvent(val pageHashCode: Int, val type: Int, val resultCode: Int, val action: String?)
