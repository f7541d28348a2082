package com.syvonix.lib.applet.main

import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.load.LoadRequest
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.utils.UiHandler
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The applet running on a FinAppHomeActivity: shows the loading page, loads the applet (its info
 * from the store, then its config from its installed source) and opens its first page in place
 * of the loading page, or shows why it failed (a tap on the failure layout retries).
 */
class FinAppletContainer(private val activity: FinAppHomeActivity) {

    /**
     * CREATED and FAILED let load() start; LOADING and LOADED keep it from starting again.
     */
    enum class State { CREATED, LOADING, LOADED, FAILED }

    interface OnAppConfigLoadedListener {
        fun onLoaded(appConfig: AppConfig)
    }

    private var state = State.CREATED
    /**
     * Needs the activity's content view set first.
     */
    private val root: ViewGroup = activity.findViewById<RelativeLayout>(R.id.root)
    /**
     * Throws unless the host gave uiConfig and loadingLayoutCls; the class needs a public
     * (Context) constructor.
     */
    private val loadingPage: IFinAppletLoadingPage = getFinAppConfig().uiConfig!!.loadingLayoutCls!!
        .getConstructor(Context::class.java).newInstance(activity)
    private var pageManager: PageManager? = null
    /**
     * Copy-on-write, so a listener may add another while the listeners are being told.
     */
    private val appConfigLoadedListeners = CopyOnWriteArrayList<OnAppConfigLoadedListener>()
    private val loader = AppletLoader(activity.application, this)

    fun getFinAppConfig(): FinAppConfig = FinAppEnv.finAppConfig

    fun getState() = state

    fun getAppletLoadingPage() = loadingPage

    fun getPageManager() = pageManager

    /** The top page's bar above the keyboard (its text areas' confirm bar). */
    fun getKeyboardController() = pageManager!!.getTopPage()!!.pageCore.textAreaView

    fun addOnAppConfigLoadedListener(listener: OnAppConfigLoadedListener) {
        appConfigLoadedListeners.add(listener)
    }

    /** Puts the loading page on the screen; loading starts once it is shown. */
    fun start() {
        root.addView(loadingPage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The state guard ignores taps while a load runs.
        loadingPage.failureLayout.setOnClickListener { load() }
        // Posted, so the load starts only after the loading page is attached and shown.
        loadingPage.post { load() }
    }

    /** Loads the applet from the first store (a load on its way or done is not started again). */
    fun load() {
        LoadRequestFunction(loader, this, 0).invoke(LoadRequest(activity.mFinAppInfo))
    }

    internal fun onLoadStart() {
        state = State.LOADING
        loadingPage.showLoading()
        updateLoadingPage()
    }

    private fun updateLoadingPage() {
        val info = activity.mFinAppInfo
        loadingPage.onUpdate(AppTitleFunction(info).invoke(info.appId), AppAvatarFunction(info).invoke(info.appId))
    }

    /** The applet's info and config are loaded: its first page takes the loading page's place. */
    internal fun onLoaded(applet: FinApplet, appConfig: AppConfig) {
        state = State.LOADED
        // The store's info replaces what was kept before the loading page shows its title.
        activity.mFinAppInfo.update(applet)
        updateLoadingPage()
        // Set before the listeners run, so getAppConfig() already returns the loaded config to
        // them.
        activity.mAppConfig = appConfig
        val pages = PageManager(activity, root)
        pageManager = pages
        // Told before initialize(), so OnInitializeCallbacks they add wait and run inside
        // initialize().
        appConfigLoadedListeners.forEach { it.onLoaded(appConfig) }
        appConfig.initialize()
        // Posted, so that what the listeners posted (page listeners) comes first.
        UiHandler.getHandler().post {
            val path = activity.mFinAppInfo.startParams?.pageURL ?: appConfig.entryPagePath
            pages.addPage("file://" + File(appConfig.sourcePath, path).absolutePath)
            // Removed only after the first page is in the layout.
            root.removeView(loadingPage)
        }
    }

    internal fun onLoadFailed(title: String, msg: String) {
        // FAILED lets load() run again.
        state = State.FAILED
        loadingPage.showFailure(title, msg)
    }
}
