package com.syvonix.lib.applet.modules.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shows a web page (an applet's document, its complaint page) in a web view under its title.
 */
class WebViewActivity : Activity() {

    object Launcher {
        /** [type] names the kind of page, [appId] the applet it is about. */
        fun start(context: Context, url: String, title: String?, type: String, appId: String? = null) {
            // No FLAG_ACTIVITY_NEW_TASK is added, so the context should be an activity.
            context.startActivity(Intent(context, WebViewActivity::class.java).putExtra("url", url)
                .putExtra("title", title).putExtra("type", type).putExtra("appId", appId))
        }
    }

    companion object {
        val launcher = Launcher
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // With a WebViewClient set, links open inside this view instead of a browser.
        webView.webViewClient = WebViewClient()
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(TextView(this).apply { text = intent.getStringExtra("title") })
        // -1 is MATCH_PARENT, so the web view takes the space below the title.
        layout.addView(webView, LinearLayout.LayoutParams(-1, -1))
        setContentView(layout)
        // The "url" extra is required; starting without it throws.
        webView.loadUrl(intent.getStringExtra("url")!!)
    }
}
