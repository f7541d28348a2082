/*
 * Opens FinAppHomeActivity under Robolectric on top of ExampleHostRun, waiting on asynchronous
 * results with await. Loading progress is read from ShadowLog: heard counts the log lines tagged
 * MainAdaptive with a given message. One test follows the example applet from the loading page to
 * its first page and checks the app context. Another opens an unknown applet and retries after the
 * failure, and the last sends configuration changes and records what reaches a HomeLoadingAdapter.
 */
package com.syvonix.lib.applet.main

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.example.app_stock.CustomLoadingPage
import com.example.app_stock.ExampleHostRun
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.adaptive.FragmentHelper
import com.syvonix.lib.applet.adaptive.HomeLoadingAdapter
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.page.PageHost
import com.syvonix.lib.applet.utils.UiHandler
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FinAppHomeActivityTest : ExampleHostRun() {

    private fun heard(hook: String) = ShadowLog.getLogsForTag("MainAdaptive").count { it.msg == hook }

    /**
     * setup drives the activity through create, start and resume.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup()

    private fun intentFor(appId: String) = Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity::class.java)
        .putExtra(FinAppHomeActivity.EXTRA_APP_ID, appId)

    @Test
    fun opensTheExampleApplet() {
        // The first activity the host app starts carries the intent for the example applet, and
        // that intent is opened here.
        val activity = open(await { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }).get()
        val container = activity.finAppletContainer
        val loadingPage = container.getAppletLoadingPage() as CustomLoadingPage
        assertEquals("Example Stock Applet", loadingPage.loadingLayout.findViewById<TextView>(R.id.tvTitle).text)
        val events = mutableListOf<String>()
        // Listeners must be in place before the first page appears. The page listener is posted to
        // the UI handler because the page manager is read after onLoaded, and the initialize
        // callback is added inside onLoaded.
        container.addOnAppConfigLoadedListener(object : FinAppletContainer.OnAppConfigLoadedListener {
            override fun onLoaded(appConfig: AppConfig) {
                events += "config"
                UiHandler.getHandler().post {
                    container.getPageManager()!!.addOnPageChangedListener(object : PageManager.OnPageChangedListener {
                        override fun onPageAdded(page: PageHost) { events += "page" }
                        override fun onPageRemoved(page: PageHost) {}
                        override fun onPageChanged(page: PageHost, topPage: PageHost) {}
                    })
                }
                appConfig.addOnInitializeCallback(object : AppConfig.OnInitializeCallback {
                    override fun onInitialize(appConfig: AppConfig) {
                        events += "initialized"
                    }
                })
            }
        })

        val page = await { container.getPageManager()?.getTopPage() }
        // The expected order is config loaded, then initialized, then the first page added.
        assertEquals(listOf("config", "initialized", "page"), events)
        val url = shadowOf(page.pageCore.pageWebView.innerView).lastLoadedUrl
        // The top page's web view must have loaded index.html from a file URL.
        assertTrue(url, url.endsWith("/index.html") && url.startsWith("file://"))
        // Once the page shows, the loading page has been removed from its parent.
        assertNull(loadingPage.parent)
        // Each loading hook is logged exactly once.
        assertEquals(1, heard("onAppletLoadingStart"))
        assertEquals(1, heard("onAppletLoadingSuccess"))
        // Waits until the avatar has been loaded as a bitmap.
        await { loadingPage.loadingLayout.findViewById<ImageView>(R.id.ivAvatar).drawable as? BitmapDrawable }
        val context = activity.appContext
        // The first configured domain is strongly verified, and an unlisted domain is not.
        assertTrue(context.isStrongVerify(activity.mAppConfig.domains!!.first()))
        assertFalse(context.isStrongVerify("other.example"))
        assertFalse(context.isLocalApplet() || context.isGame())
        assertEquals("1.0.0", context.getFrameworkVersion())
    }

    @Test
    fun unknownAppletFailsAndRetryFailsAgain() {
        val activity = open(intentFor("no_such_applet")).get()
        val failure = activity.finAppletContainer.getAppletLoadingPage().failureLayout
        // Waits until the failure layout is visible and the error hook has been logged once.
        await { failure.takeIf { it.visibility == View.VISIBLE && heard("onAppletLoadingError") == 1 } }
        // With no config loaded, no domain list: no domain is strongly verified.
        assertFalse(activity.appContext.isStrongVerify("api.tides.test"))
        assertEquals("Failed to get the applet info", failure.findViewById<TextView>(R.id.tvLoadingFailedTitle).text)
        // For an unknown applet, the failure views show the info failure title and code 12003.
        assertEquals("Error code 12003", failure.findViewById<TextView>(R.id.tvLoadingFailedMsg).text)

        // Clicking the failure layout retries. The layout hides at once, and the retry must log a
        // second error.
        failure.performClick()
        assertEquals(View.GONE, failure.visibility)
        await { failure.takeIf { heard("onAppletLoadingError") == 2 } }
    }

    @Test
    fun configurationChangesReachTheHooks() {
        val controller = open(intentFor("no_such_applet"))
        val activity = controller.get()
        val heard = mutableListOf<List<Int>>()
        val adapter = object : HomeLoadingAdapter(activity) {
            override fun onOrientationChanged(newOrientation: Int, oldOrientation: Int) {
                heard += listOf(newOrientation, oldOrientation, getOrientation())
            }

            override fun onUiModeChanged(newUiMode: Int, oldUiMode: Int) {
                heard += listOf(newUiMode, oldUiMode)
            }

            override fun onSmallestScreenWidthChanged(newWidth: Int, oldWidth: Int) {
                heard += listOf(newWidth, oldWidth)
            }
        }
        FragmentHelper.get(activity).addOnConfigurationChangedListener(adapter)
        // Copies are taken so old keeps the values from before the change.
        val old = Configuration(activity.resources.configuration)
        val config = Configuration(old).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
            smallestScreenWidthDp += 100
        }
        controller.configurationChange(config)
        // The same configuration is sent twice, but the expected list has one entry per hook, so
        // the second, unchanged call must notify nothing.
        controller.configurationChange(config)

        // Inside the orientation hook, getOrientation still reports the old orientation.
        assertEquals(listOf(
            listOf(config.orientation, old.orientation, old.orientation),
            listOf(config.uiMode, old.uiMode),
            listOf(config.smallestScreenWidthDp, old.smallestScreenWidthDp)
        ), heard)
    }
}
