package com.garrilix.common.network

enum class Status { SUCCESS, ERROR, LOADING }

/** A request's state with its data or error message. */
class Resource<T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        fun <T> loading() = Resource<T>(Status.LOADING, null, null)
        fun <T> success(data: T?) = Resource(Status.SUCCESS, data, null)
        fun <T> error(message: String?) = Resource<T>(Status.ERROR, null, message)
    }
}

interface OnReloadListener {
    fun onReload()
}
