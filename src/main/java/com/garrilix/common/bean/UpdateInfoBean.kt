package com.garrilix.common.bean

class UpdateInfoBean(val version: Int, val version_name: String?, val content: String?, val url: String?)

class AboutListBean(val aboutList: List<AboutBean>?)

class AboutBean(val id: Int, val text: String?, val url: String?, var notice: Boolean?)
