package com.garrilix.feed

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garrilix.mvvm.ui.BaseReplaceFragmentActivity
import com.lxj.xpopup.core.BasePopupView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.StubServer
import unnamed.AppConfigHolder
import unnamed.ClickThrottle

/**
 * Runs the app under Robolectric against a new stand-in server for each test, in this JVM. The click
 * throttle and the app config, which outlive a test in this JVM, start empty.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    val baseUrl get() = "http://localhost:${server.port}/"

    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun closeActivities() {
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
    }

    fun controllerOf(activity: Activity) = opened.first { it.get() === activity }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()

    @Before
    fun startServer() {
        server = StubServer()
        System.setProperty("api.base.url", baseUrl)
        (ClickThrottle::class.java.getDeclaredField("lastTimes").apply { isAccessible = true }.get(ClickThrottle) as MutableMap<*, *>).clear()
    }

    fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Launches MainActivity, answers the consent dialog and waits for the app config. */
    fun startMain(agree: Boolean = true): MainActivity {
        AppConfigHolder.appConfig = null
        val main = launch(MainActivity::class.java)
        (ShadowDialog.getLatestDialog() as AlertDialog)
            .getButton(if (agree) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        idleUntil { AppConfigHolder.appConfig != null }
        return main
    }

    /** Starts the activity that [from] started last. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T =
        launch(cls, shadowOf(from).nextStartedActivity)

    /** Clicks the button on MainActivity and opens the page it starts. */
    fun open(button: String): BaseReplaceFragmentActivity {
        val main = startMain()
        main.window.decorView.click(button)
        return follow(main, BaseReplaceFragmentActivity::class.java)
    }

    fun View.find(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    fun <T : View> View.first(cls: Class<T>): T? = if (cls.isInstance(this)) cls.cast(this)
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(cls) } }

    fun View.click(text: String) {
        idleUntil { find(text) != null }
        var view: View = find(text)!!
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The popup that shows, in its own window above the activity and its dialogs. */
    fun popup(): BasePopupView? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView?.first(BasePopupView::class.java)
}
