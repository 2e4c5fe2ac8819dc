/*
 * Runs the chat group page's server calls and posts each parsed reply to its own LiveData field.
 * Every request goes through call, which marks its endpoint as in flight until the request ends;
 * checks such as isRedTaking read those marks so the page can skip a duplicate. Failures are
 * toasted unless a method passes its own fail: the page load posts an error Resource, the
 * random-message call posts null without a toast, the next-envelope call toasts and posts null,
 * and opening an envelope ignores them.
 */
package com.garrilix.feed.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garrilix.common.bean.chat_group.ChatGroupFeedMessageBean
import com.garrilix.common.bean.chat_group.ChatGroupGetNextRedBean
import com.garrilix.common.bean.chat_group.ChatGroupMessageBackBean
import com.garrilix.common.bean.chat_group.ChatGroupNewerRedExpireBean
import com.garrilix.common.bean.chat_group.ChatGroupPageBean
import com.garrilix.common.bean.chat_group.ChatGroupPageRefreshBean
import com.garrilix.common.bean.chat_group.ChatGroupRandomMessageBean
import com.garrilix.common.bean.chat_group.ChatGroupResultBean
import com.garrilix.common.helper.ToastHelper
import com.garrilix.common.network.ApiException
import com.garrilix.common.network.Resource
import com.garrilix.common.network.request
import unnamed.LoadingDialogHelper

class ChatGroupViewModel : ViewModel() {
    /**
     * Unlike the other results this one carries a status, so the page can show loading and error
     * states around the page load.
     */
    val pageResult = MutableLiveData<Resource<ChatGroupPageBean>>()
    val messageBackResult = MutableLiveData<ChatGroupMessageBackBean?>()
    val takeRedResult = MutableLiveData<ChatGroupResultBean?>()
    /**
     * Only takeRed sets it, to true on CODE_RED_EXPIRED; nothing here resets it.
     */
    val redExpired = MutableLiveData<Boolean>()
    val pageRefreshResult = MutableLiveData<ChatGroupPageRefreshBean?>()
    val newerRedExpireResult = MutableLiveData<ChatGroupNewerRedExpireBean?>()
    val newerRedResult = MutableLiveData<ChatGroupResultBean?>()
    val feedMessageResult = MutableLiveData<ChatGroupFeedMessageBean?>()
    val randomMessageResult = MutableLiveData<ChatGroupRandomMessageBean?>()
    val nextRedResult = MutableLiveData<ChatGroupGetNextRedBean?>()
    /**
     * Written from outside this class, e.g. by the tests before they press send.
     */
    val inputContent = MutableLiveData<String>()
    val userMoney = MutableLiveData<String>()

    /** Endpoints with a request in flight. */
    private val requesting = mutableSetOf<String>()

    /**
     * Calls [path], marked as in flight until it ends; [closeLoading] closes the loading dialog
     * then. A failure is toasted unless [fail] is given.
     */
    private inline fun <reified T> call(
        path: String,
        closeLoading: Boolean = false,
        crossinline fail: (Exception) -> Unit = { ToastHelper.show(it.message) },
        crossinline ok: (T?) -> Unit
    ) {
        // The query is dropped so the mark names only the endpoint:
        // chat_group/take_red?hongbao_id=7&group_type=2 is tracked as chat_group/take_red, the
        // string isRedTaking looks for.
        val endpoint = path.substringBefore('?')
        // Marked before the request starts, so a check made right after calling already sees it. A
        // set holds each endpoint once, so of two overlapping calls to one endpoint the first to
        // end clears the mark.
        requesting += endpoint
        // The middle lambda is the end step: it clears the mark and, with closeLoading, the
        // loading dialog; fail only reports the error and ok only posts the result.
        viewModelScope.request<T>(path, { fail(it) }, {
            requesting -= endpoint
            if (closeLoading) LoadingDialogHelper.dismiss()
        }) { ok(it) }
    }

    fun isFeedMessageRequesting() = "chat_group/feed_message" in requesting
    fun isRandomMessageRequesting() = "chat_group/random_message" in requesting
    fun isNewerRedChecking() = "chat_group/check_newer_red_expire" in requesting
    fun isRedTaking() = "chat_group/take_red" in requesting
    fun isNewerRedTaking() = "chat_group/take_newer_red" in requesting

    /** Only the first load and the reload (request_type 1) post LOADING; a pull keeps the loaded page. */
    fun requestPageData(requestType: String, groupType: String, jobMessageType: Int?) {
        if (requestType == "1") pageResult.value = Resource.loading()
        // A null jobMessageType goes into the query as the text null, e.g. job_message_type=null.
        call<ChatGroupPageBean>(
            "chat_group/page?request_type=$requestType&group_type=$groupType&job_message_type=$jobMessageType",
            fail = { pageResult.value = Resource.error(it.message) }
        ) { pageResult.value = Resource.success(it) }
    }

    /** A failure posts null, so the page schedules the next one. */
    fun requestRandomMessage(groupType: String, randomType: String) =
        call<ChatGroupRandomMessageBean>(
            "chat_group/random_message?group_type=$groupType&random_type=$randomType",
            fail = { randomMessageResult.value = null }
        ) { randomMessageResult.value = it }

    /**
     * Failures are only toasted; feedMessageResult gets nothing then.
     */
    fun requestFeedMessage() = call<ChatGroupFeedMessageBean>("chat_group/feed_message") { feedMessageResult.value = it }

    /** A failure posts null, so the page loads it again on the next network change. */
    fun requestNextRed(groupType: String) = call<ChatGroupGetNextRedBean>(
        "chat_group/next_red?group_type=$groupType",
        fail = {
            ToastHelper.show(it.message)
            nextRedResult.value = null
        }
    ) { nextRedResult.value = it }

    /** An envelope that expired meanwhile sets redExpired. */
    fun takeRed(hongbaoId: String, groupType: String) = call<ChatGroupResultBean>(
        "chat_group/take_red?hongbao_id=$hongbaoId&group_type=$groupType", closeLoading = true,
        fail = {
            ToastHelper.show(it.message)
            if ((it as? ApiException)?.code == CODE_RED_EXPIRED) redExpired.value = true
        }
    ) { takeRedResult.value = it }

    fun checkNewerRedExpire() = call<ChatGroupNewerRedExpireBean>("chat_group/check_newer_red_expire", closeLoading = true) {
        newerRedExpireResult.value = it
    }

    fun takeNewerRed() = call<ChatGroupResultBean>("chat_group/take_newer_red", closeLoading = true) { newerRedResult.value = it }

    fun refreshUserMoney() = call<ChatGroupPageRefreshBean>("chat_group/refresh") { pageRefreshResult.value = it }

    /** The server's reply to the user's message goes to messageBackResult. */
    fun onUserMessageSent(groupType: String) =
        call<ChatGroupMessageBackBean>("chat_group/send_message?group_type=$groupType") { messageBackResult.value = it }

    /**
     * Failures are swallowed and the reply is dropped, so nothing waits on this call.
     */
    fun onRedEnvelopeOpen() = call<Any>("chat_group/open_red", fail = {}) {}

    companion object {
        /** The server's code for an envelope that has expired. */
        const val CODE_RED_EXPIRED = 1001
    }
}
