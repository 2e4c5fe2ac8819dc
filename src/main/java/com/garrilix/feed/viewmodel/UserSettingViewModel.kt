/*
 * Loads the about list and checks for an update, each request started on viewModelScope and
 * posting its parsed reply to a LiveData field; neither passes its own failure handler.
 */
package com.garrilix.feed.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garrilix.common.bean.AboutListBean
import com.garrilix.common.bean.UpdateInfoBean
import com.garrilix.common.network.request

class UserSettingViewModel : ViewModel() {
    val aboutList = MutableLiveData<AboutListBean>()

    /** The newer version, or null when the installed one is the latest. */
    val updateInfo = MutableLiveData<UpdateInfoBean?>()

    fun requestAboutList() = viewModelScope.request<AboutListBean>("user/about_list") { aboutList.value = it }

    fun checkUpdate(versionCode: String) =
        viewModelScope.request<UpdateInfoBean>("app/check_update?version_code=$versionCode") { updateInfo.value = it }
}
