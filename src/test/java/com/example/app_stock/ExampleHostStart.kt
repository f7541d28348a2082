package com.example.app_stock

import android.os.Looper
import android.widget.TextView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.store.standin.StoreStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URI
import java.time.Duration

/**
 * Starts the example host under Robolectric against the store stand-in and prints what the applet
 * screen shows (run: mvn -q test -Dtest=ExampleHostStart).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostStart {

    @Test
    fun start() {
        // The host installs its bundled applet, then opens the applet screen.
        val intent = await { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
        val loadingPage = activity.finAppletContainer.getAppletLoadingPage()
        println("Loading page (${loadingPage.javaClass.simpleName}): " +
                loadingPage.loadingLayout.findViewById<TextView>(R.id.tvTitle).text)
        val page = await { activity.finAppletContainer.getPageManager()?.getTopPage() }
        val url = shadowOf(page.pageCore.pageWebView.innerView).lastLoadedUrl
        println("Page loaded: $url")
        println("Page title: " + Regex("<title>(.*)</title>").find(File(URI(url)).readText())?.groupValues?.get(1))
    }

    private fun <T> await(get: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("the screen did not get there")
    }

    companion object {
        private val store = StoreStandIn()

        @BeforeClass
        @JvmStatic
        fun startStore() {
            System.setProperty(StockApplication.API_SERVER_PROPERTY, store.start())
        }

        @AfterClass
        @JvmStatic
        fun stopStore() {
            store.stop()
            System.clearProperty(StockApplication.API_SERVER_PROPERTY)
        }
    }
}
