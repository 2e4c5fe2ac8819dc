package com.garrilix.feed

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test

/** Starts the app under Robolectric against the stand-in server and prints what MainActivity shows. */
class Launch : AppTest() {
    @Test
    fun main() {
        val main = startMain()
        println("MainActivity (config: ${unnamed.AppConfigHolder.appConfig?.urls})")
        print(main.window.decorView)
    }

    private fun print(view: View) {
        if (view is TextView) println("  [${view.text}]")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
