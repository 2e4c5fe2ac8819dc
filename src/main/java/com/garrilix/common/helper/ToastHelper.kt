package com.garrilix.common.helper

import android.widget.Toast
import com.garrilix.feed.App

object ToastHelper {
    fun show(msg: String?) {
        Toast.makeText(App.instance, msg, Toast.LENGTH_SHORT).show()
    }
}
