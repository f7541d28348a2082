package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.utils.UiHandler

/**
 * The page the applet screen shows while an applet loads: the loading layout, and the failure
 * layout that takes its place when loading fails. A host gives its own subclass (with a
 * (Context) constructor) in FinAppConfig's UI config.
 */
abstract class IFinAppletLoadingPage(context: Context) : FrameLayout(context) {

    /**
     * These initialisers call the abstract getters while the base class is being built, so an
     * override must not read fields of the subclass, which are not set yet.
     */
    val loadingLayout: View = LayoutInflater.from(context).inflate(getLoadingLayoutRes(), this, false)

    val failureLayout: View = LayoutInflater.from(context).inflate(getFailureLayoutRes(), this, false)

    init {
        // The page starts on the loading layout; the failure layout stays hidden until
        // showFailure.
        failureLayout.visibility = View.GONE
        addView(loadingLayout)
        addView(failureLayout)
    }

    abstract fun getLoadingLayoutRes(): Int

    abstract fun getFailureLayoutRes(): Int

    /** Shows the applet's title and avatar (the avatar's address) on the loading layout. */
    abstract fun onUpdate(appTitle: String, appAvatarUrl: String)

    /** Fills the failure layout from the error. */
    abstract fun onLoadingFailure(title: String, msg: String)

    /**
     * A message-only form; showFailure calls the two-argument form.
     */
    abstract fun onLoadingFailure(msg: String)

    /** Shows the failure layout, filled by onLoadingFailure, in place of the loading layout. */
    fun showFailure(title: String, msg: String) {
        // The failure layout is filled before it is shown, so it never appears with old text.
        onLoadingFailure(title, msg)
        loadingLayout.visibility = View.GONE
        failureLayout.visibility = View.VISIBLE
    }

    /** Shows the loading layout again (on a retry). */
    fun showLoading() {
        failureLayout.visibility = View.GONE
        loadingLayout.visibility = View.VISIBLE
    }

    /** The page's handler while it is on screen, else the main thread's: both post to the UI thread. */
    override fun getHandler(): Handler = super.getHandler() ?: UiHandler.getHandler()
}
