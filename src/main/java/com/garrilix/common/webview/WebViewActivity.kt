package com.garrilix.common.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar

/** A title bar over a WebView that shows the given URL. */
class WebViewActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val titleBar = TitleBar(this, null)
        titleBar.setTitle(intent.getStringExtra(KEY_TITLE))
        titleBar.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: TitleBar) = finish()
        })
        titleBar.visibility = if (intent.getBooleanExtra(KEY_SHOW_TITLE, true)) View.VISIBLE else View.GONE
        val webView = WebView(this)
        webView.loadUrl(intent.getStringExtra(KEY_URL).orEmpty())
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleBar)
            addView(webView)
        })
    }

    companion object {
        const val KEY_URL = "url"
        const val KEY_TITLE = "title"
        const val KEY_SHOW_TITLE = "show_title"

        fun start(context: Context, url: String?, title: String?, showTitle: Boolean) = context.startActivity(
            Intent(context, WebViewActivity::class.java)
                .putExtra(KEY_URL, url).putExtra(KEY_TITLE, title).putExtra(KEY_SHOW_TITLE, showTitle)
        )
    }
}
