/*
 * Shows the authorisation prompt as a full-width sheet that slides up from the bottom. The notice
 * text comes from the host's handler, or from the default notice. The first tap on allow or refuse
 * is recorded in allowed and reported to resultCallback, and then the content slides down. When
 * the out animation clears isInAnimation, the dialog dismisses itself.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Dialog
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.api.IAuthInfoHandler
import com.syvonix.lib.applet.widget.callback.ResultCallback

/**
 * Asks the user to authorise the applet. The notice comes from the host's [IAuthInfoHandler]
 * (FinAppConfig.authInfoHandler) or the default wording; the user's choice goes to
 * [resultCallback], then the dialog slides out and closes.
 */
class AppletScopeDialog(val activity: FinAppHomeActivity) : Dialog(activity) {

    class AuthViewConfig(val linkLightColor: Int, val linkDarkColor: Int)

    val appContext: FinAppContext = activity.appContext
    /**
     * Masks the night-mode bits out of uiMode, so dark mode holds only when they equal
     * UI_MODE_NIGHT_YES.
     */
    val systemDarkMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    val authViewConfig = AuthViewConfig(context.getColor(R.color.fin_applet_link_light), context.getColor(R.color.fin_applet_link_dark))
    /**
     * This must be set before the user taps, because a null callback means the choice is not
     * reported.
     */
    var resultCallback: ResultCallback? = null

    /** The user's choice; null until a button is pressed. */
    var allowed: Boolean? = null
        private set

    /** Set while the out animation runs; once it clears after a choice, the dialog closes. */
    var isInAnimation = false
        set(value) {
            field = value
            // Dismissing only when a choice exists means that clearing the flag before any tap
            // leaves the dialog open.
            if (!value && allowed != null) dismiss()
        }

    private val content: View

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fin_applet_scope_dialog)
        // Not cancelable, so the back key cannot close the dialog without a choice.
        setCancelable(false)
        window!!.setGravity(Gravity.BOTTOM)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        content = findViewById(R.id.finLlAuthRoot)
        findViewById<View>(R.id.finBtnAuthAllow).setOnClickListener { choose(true) }
        findViewById<View>(R.id.finBtnAuthRefuse).setOnClickListener { choose(false) }
        val config = appContext.getFinAppConfig()
        val callback = CustomDocAuthInfoCallback(this, config.customDocName, config.customDocUrl)
        // The fallback branch runs when there is no authInfoHandler, or when getAuthInfo yields
        // null. It then passes empty info straight to the callback. Otherwise the handler answers
        // through the callback, perhaps later.
        config.authInfoHandler?.getAuthInfo(appContext.getAppId(), callback)
            ?: callback.authInfoCallback(IAuthInfoHandler.AuthInfo(null, null))
    }

    override fun onStart() {
        super.onStart()
        // Moves the content from one full height below its place up to its place.
        content.startAnimation(slide(1f, 0f))
    }

    /** Shows the default notice, naming the custom document when there is one. */
    fun setAuthInfoWithDefault(docName: String?, docUrl: String?) {
        var notice = context.getString(R.string.fin_applet_auth_notice_default, context.getString(R.string.fin_applet_complaint))
        if (!docName.isNullOrEmpty()) notice += " " + context.getString(R.string.fin_applet_auth_notice_doc, docName)
        // The title already on screen is passed along, so only the notice changes.
        val title = findViewById<TextView>(R.id.finTvAuthNoticeTitle).text.toString()
        CustomDocAuthInfoCallback(this, docName, docUrl).authInfoCallback(IAuthInfoHandler.AuthInfo(title, notice))
    }

    private fun choose(allow: Boolean) {
        // Later taps are ignored, so the callback runs once.
        if (allowed != null) return
        allowed = allow
        // The choice goes out as both the string "true" or "false" and the boolean, before the
        // animation starts.
        resultCallback?.onResult(allow.toString(), allow)
        isInAnimation = true
        content.startAnimation(slide(0f, 1f).apply {
            // fillAfter keeps the content pushed down after the slide, so it does not flash back
            // before dismissal.
            fillAfter = true
            setAnimationListener(OutAnimationEndListener(this@AppletScopeDialog))
        })
    }

    /**
     * The Y offsets are fractions of the view's own height. For example, slide(0f, 1f) moves the
     * content down by its full height over 200 ms.
     */
    private fun slide(from: Float, to: Float) = TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
        Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to
    ).apply { duration = 200 }
}
