/*
 * Watches the home activity's applet loading page and maps its view events to loading start, error
 * and success hooks for subclasses. onAttach waits for the app config, storing it and calling
 * onAppConfigLoaded once it initializes, and registers an attach listener on the loading page.
 * Attaching the page snapshots its layout visibilities, fires the start hook and adds a global
 * layout listener that reports the failure layout turning visible. Detaching fires the success
 * hook and removes that listener. The adapter also registers as a page change listener, whose
 * callbacks are empty.
 */
package com.syvonix.lib.applet.adaptive

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageHost
import com.syvonix.lib.applet.utils.UiHandler

open class HomeLoadingAdapter(activity: FinAppHomeActivity) : ActivityConfigObserver(activity), PageManager.OnPageChangedListener {

    val appHomeActivity = activity

    private var loadingVisibility = View.VISIBLE
    private var failureVisibility = View.VISIBLE

    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val failureLayoutVisibility = getLoadingPage().failureLayout.visibility
            // Only a change to VISIBLE triggers the error. Every state is stored, so a later hide
            // and show (a retry that fails again) fires again.
            if (failureLayoutVisibility != failureVisibility && failureLayoutVisibility == View.VISIBLE) {
                onAppletLoadingError()
            }
            failureVisibility = failureLayoutVisibility
        }
    }

    /**
     * Set only inside the initialize callbacks below, so reading it before then throws.
     */
    lateinit var appConfig: AppConfig

    override fun onAttach() {
        if (!::appConfig.isInitialized) {
            // No config yet: wait until the container has loaded it
            appHomeActivity.finAppletContainer.addOnAppConfigLoadedListener(object : FinAppletContainer.OnAppConfigLoadedListener {
                override fun onLoaded(appConfig: AppConfig) {
                    // Registration is posted to the UI handler. If the container has no page
                    // manager at that point, no page listener is added.
                    UiHandler.getHandler().post {
                        appHomeActivity.finAppletContainer.getPageManager()?.addOnPageChangedListener(this@HomeLoadingAdapter)
                    }
                    appConfig.addOnInitializeCallback(object : AppConfig.OnInitializeCallback {
                        override fun onInitialize(appConfig: AppConfig) {
                            this@HomeLoadingAdapter.appConfig = appConfig
                            onAppConfigLoaded(appConfig)
                        }
                    })
                }
            })
        } else {
            // With a config already stored, the callback is added to it again, so
            // onAppConfigLoaded can run once more when that config initializes.
            appConfig.addOnInitializeCallback(object : AppConfig.OnInitializeCallback {
                override fun onInitialize(appConfig: AppConfig) {
                    this@HomeLoadingAdapter.appConfig = appConfig
                    onAppConfigLoaded(appConfig)
                }
            })
        }
        getLoadingPage().addOnAttachStateChangeListener(attachStateListener)
    }

    fun getLoadingPage(): IFinAppletLoadingPage = appHomeActivity.finAppletContainer.getAppletLoadingPage()

    fun getRootLayout(): ViewGroup = appHomeActivity.findViewById<RelativeLayout>(R.id.root)

    private val attachStateListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // The snapshot gives the layout listener a baseline, so a failure layout that is
            // already visible at attach does not count as a new error.
            loadingVisibility = getLoadingPage().loadingLayout.visibility
            failureVisibility = getLoadingPage().failureLayout.visibility
            onAppletLoadingStart()
            v.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
        }

        // Leaving the window is read as success, whatever the failure layout showed. Removing the
        // listener stops layout passes of the detached tree from reaching it.
        override fun onViewDetachedFromWindow(v: View) {
            onAppletLoadingSuccess()
            v.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        }

    }

    open fun onAppConfigLoaded(appConfig: AppConfig) {

    }

    override fun onPageAdded(page: PageHost) {

    }

    override fun onPageRemoved(page: PageHost) {

    }

    override fun onPageChanged(page: PageHost, topPage: PageHost) {

    }

    open fun onAppletLoadingStart() {
        FLog.d("MainAdaptive", "onAppletLoadingStart")
    }

    open fun onAppletLoadingSuccess() {
        FLog.d("MainAdaptive", "onAppletLoadingSuccess")
    }

    open fun onAppletLoadingError() {
        FLog.d("MainAdaptive", "onAppletLoadingError")
    }

    open fun onAppletReady() {

    }

}
