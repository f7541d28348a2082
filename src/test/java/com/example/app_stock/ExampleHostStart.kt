package com.example.app_stock

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URI

/**
 * Starts the example host under Robolectric against the store stand-in and prints what the applet
 * screen shows (run: mvn -q test -Dtest=ExampleHostStart).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostStart : ExampleHostRun() {

    @Test
    fun start() {
        // The host installs its bundled applet, then opens the applet screen.
        val activity = openScreen()
        val loadingPage = activity.finAppletContainer.getAppletLoadingPage()
        println("Loading page (${loadingPage.javaClass.simpleName}): " +
                loadingPage.loadingLayout.findViewById<TextView>(R.id.tvTitle).text)
        val page = activity.finAppletContainer.getPageManager()!!.getTopPage()!!
        // Robolectric does not render, so the shadow only records the URL handed to the WebView.
        val url = shadowOf(page.pageCore.pageWebView.innerView).lastLoadedUrl
        println("Page loaded: $url")
        // The URL is a file: URI, read directly to pull out the page's title; the result is null
        // when there is none.
        println("Page title: " + Regex("<title>(.*)</title>").find(File(URI(url)).readText())?.groupValues?.get(1))
    }
}
