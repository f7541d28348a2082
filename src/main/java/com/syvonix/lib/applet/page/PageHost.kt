package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * One page of the applet on the screen ([viewId] names it to the applet), showing [url] in its
 * PageCore.
 */
@SuppressLint("ViewConstructor")
class PageHost(val activity: FinAppHomeActivity, val viewId: Int, val url: String) : FrameLayout(activity) {

    val pageCore = PageCore(activity, viewId)

    init {
        // The core fills the whole host, so bringing the host to the front shows this page alone.
        addView(pageCore, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun load() = pageCore.loadUrl(url)

    /** Shows this page as the top page and tells the applet's script that it is shown. */
    fun refresh() {
        bringToFront()
        // The focus goes to the page's web view, so keys reach the page now on top.
        pageCore.pageWebView.innerView.requestFocus()
        // The script learns which page is shown: path is this page's url and webviewId its viewId.
        pageCore.subscribeHandler("onAppRoute", JSONObject().put("path", url).put("webviewId", viewId).toString(), viewId, null)
    }

    /** After a widget (a dialog) has given its result, the page takes the input focus back. */
    fun handleResult() {
        pageCore.pageWebView.innerView.requestFocus()
    }
}
