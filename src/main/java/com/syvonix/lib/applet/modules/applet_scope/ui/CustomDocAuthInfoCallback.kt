/*
 * Fills in the scope dialog's authorization notice from an AuthInfo result, using default strings
 * when the title or copy text is empty. All view work is posted to the main handler. When copy
 * text is present, it finds the custom document name and the complaint string inside it. Each
 * match becomes a clickable span, colored by the dialog's dark-mode flag. The document link opens
 * a web page for the dialog's app, and the complaint link opens the feedback page.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.sdk.api.IAuthInfoHandler
import com.syvonix.lib.applet.utils.UiHandler

class CustomDocAuthInfoCallback(private val dialog: AppletScopeDialog, private val customDocName: String?, private val customDocUrl: String?) : IAuthInfoHandler.IAuthInfoCallback {

    override fun authInfoCallback(authInfo: IAuthInfoHandler.AuthInfo) {
        // Views are only touched inside this block posted to the main handler, so the updates run
        // on the UI thread whatever thread calls authInfoCallback.
        UiHandler.getMainHandler().post {
            val title = authInfo.title
            val copyWriting = authInfo.copyWriting
            if (!title.isNullOrEmpty()) {
                dialog.findViewById<TextView>(R.id.finTvAuthNoticeTitle).text = title
            } else {
                dialog.findViewById<TextView>(R.id.finTvAuthNoticeTitle).setText(R.string.fin_applet_third_userinfo_auth)
            }
            if (copyWriting.isNullOrEmpty()) {
                // With no copy text, the document name and URL go to the dialog's default notice,
                // and no spans are built here.
                dialog.setAuthInfoWithDefault(customDocName, customDocUrl)
            } else {
                val complaitStr = dialog.context.getString(R.string.fin_applet_complaint)
                val webViewStr = customDocName
                val webViewUrl = customDocUrl

                // indexOf gives only the first match, and a null or empty name yields -1. For
                // example, copy "Read Terms now" with name "Terms" gives index 5, so the span
                // covers 5 to 10.
                val webViewIndex = if (webViewStr.isNullOrEmpty()) -1 else copyWriting.indexOf(webViewStr)
                val complaitIndex = copyWriting.indexOf(complaitStr)

                // Turn the document name and the complaint text inside the notice into links
                val span = SpannableStringBuilder(copyWriting)
                if (!webViewStr.isNullOrEmpty() && webViewIndex != -1) {
                    // If the name is found but the URL is null or empty, the name stays plain text
                    // with no link.
                    if (!webViewUrl.isNullOrEmpty()) {
                        val clickSpan = object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                WebViewActivity.launcher.start(dialog.context, webViewUrl, webViewStr, "default", appId = dialog.appContext.getAppId())
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                // The link color is chosen on every draw from the dialog's current
                                // dark-mode flag, not fixed when the span is created.
                                ds.color = if (dialog.systemDarkMode) dialog.authViewConfig.linkDarkColor else dialog.authViewConfig.linkLightColor
                            }
                        }
                        span.setSpan(clickSpan, webViewIndex, webViewIndex + webViewStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                // Only the first occurrence of the complaint string is linked; if it is absent,
                // the copy text is shown without that link.
                if (complaitIndex != -1) {
                    val clickSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            MoreMenuHelper.goToFeedbackPage(dialog.activity)
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = if (dialog.systemDarkMode) dialog.authViewConfig.linkDarkColor else dialog.authViewConfig.linkLightColor
                        }
                    }
                    span.setSpan(clickSpan, complaitIndex, complaitIndex + complaitStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // Without LinkMovementMethod, the ClickableSpans would be drawn but would not
                // react to taps.
                dialog.findViewById<TextView>(R.id.finTvAuthNotice).movementMethod = LinkMovementMethod.getInstance()
                dialog.findViewById<TextView>(R.id.finTvAuthNotice).text = span
            }
        }
    }
}
