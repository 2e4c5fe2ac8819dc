package com.garrilix.feed

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        /** The application context that the helpers use. */
        lateinit var instance: App
    }
}
