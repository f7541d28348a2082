/*
 * Drives the applet's authorize bridge call on the example host's top page and checks the
 * AppletScopeDialog it opens. The title and notice come from the host's IAuthInfoHandler. The
 * document name and "Complaint" become clickable links that start activities, and the allow and
 * refuse buttons send authorize:ok or authorize:fail auth deny back through the page's web view.
 * The handler answers on a background thread, so authorize waits for the notice text before
 * returning the dialog.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Looper
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.widget.TextView
import com.example.app_stock.ExampleHostRun
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.sdk.api.IAuthInfoHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AppletScopeDialogTest : ExampleHostRun() {

    private lateinit var page: PageCore
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * Holds both "Stock Terms" (the customDocName set below) and "Complaint", so the default
     * answer yields both words as link candidates; tests reassign it before calling authorize.
     */
    private var answer = IAuthInfoHandler.AuthInfo("Share", "Read Stock Terms first, or make a Complaint.")

    @Before
    fun openPage() {
        val activity = openScreen()
        // The PageCore receives bridge events through onInvoke and answers them through its web
        // view, which is where the results are read.
        page = activity.finAppletContainer.getPageManager()!!.getTopPage()!!.pageCore
        // customDocName is the word the dialog links in the notice; customDocUrl is what that link
        // opens, and clearing it later removes the link.
        activity.appContext.getFinAppConfig().apply {
            customDocName = "Stock Terms"
            customDocUrl = "http://127.0.0.1/terms"
            // A host answers on its own thread.
            authInfoHandler = object : IAuthInfoHandler {
                override fun getAuthInfo(appId: String, callback: IAuthInfoHandler.IAuthInfoCallback) {
                    // Reads answer when the host is asked, not when the handler is set, so a
                    // reassignment between authorize calls changes the next dialog.
                    thread { callback.authInfoCallback(answer) }
                }
            }
        }
    }

    private fun authorize(): AppletScopeDialog {
        // Fires authorize with no params; the dialog it shows is then taken as the latest dialog
        // Robolectric recorded.
        page.onInvoke("authorize", null, "7")
        val dialog = ShadowDialog.getLatestDialog() as AppletScopeDialog
        // Waits until the notice is non-empty, that is until the answer from the handler's thread
        // has been applied.
        await { notice(dialog).text.takeIf { it.isNotEmpty() } }
        return dialog
    }

    private fun notice(dialog: AppletScopeDialog) = dialog.findViewById<TextView>(R.id.finTvAuthNotice)
    private fun title(dialog: AppletScopeDialog) = dialog.findViewById<TextView>(R.id.finTvAuthNoticeTitle).text.toString()

    /**
     * Keys each clickable span by the text it covers, for example "Complaint"; if two spans
     * covered the same text, associateBy would keep the last.
     */
    private fun links(dialog: AppletScopeDialog): Map<String, ClickableSpan> {
        val text = notice(dialog).text as Spanned
        return text.getSpans(0, text.length, ClickableSpan::class.java)
            .associateBy { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }
    }

    /**
     * Lets the span style a fresh TextPaint and reads back its colour, which is then compared with
     * the light or dark link colour resource.
     */
    private fun color(link: ClickableSpan) = TextPaint().also { link.updateDrawState(it) }.color

    @Test
    fun authorizeShowsTheHostsNoticeWithLinksAndAllowReachesTheApplet() {
        val dialog = authorize()
        assertEquals("Share", title(dialog))
        val links = links(dialog)
        // Under the default day configuration links use fin_applet_link_light.
        assertEquals(dialog.context.getColor(R.color.fin_applet_link_light), color(links.getValue("Complaint")))

        // The document link starts WebViewActivity with the configured address as "url" and the
        // document name as "title".
        links.getValue("Stock Terms").onClick(notice(dialog))
        shadowOf(dialog.activity).nextStartedActivity.let {
            assertEquals(WebViewActivity::class.java.name, it.component!!.className)
            assertEquals("http://127.0.0.1/terms", it.getStringExtra("url"))
            assertEquals("Stock Terms", it.getStringExtra("title"))
        }
        links.getValue("Complaint").onClick(notice(dialog))
        val complaint = shadowOf(dialog.activity).nextStartedActivity.getStringExtra("url")!!
        // The complaint address is built by the SDK and ends with the example applet's id as a
        // query parameter.
        assertTrue(complaint, complaint.endsWith("/complaint?appId=example_applet"))

        dialog.findViewById<TextView>(R.id.finBtnAuthAllow).performClick()
        assertTrue(shadowOf(page.pageWebView.innerView).lastEvaluatedJavascript.contains("authorize:ok"))
        // Closing is animated: 250 ms after the click the dialog is still showing and animating,
        // and by 350 ms it has gone, so the exit ends between those two times.
        main.idleFor(Duration.ofMillis(250))
        assertTrue(dialog.isInAnimation && dialog.isShowing)
        main.idleFor(Duration.ofMillis(100))
        assertFalse(dialog.isInAnimation || dialog.isShowing)
    }

    @Test
    fun defaultsPlainDocumentRefusalAndDarkLinks() {
        // An empty title and a null notice exercise both fallbacks.
        answer = IAuthInfoHandler.AuthInfo("", null)
        val dialog = authorize()
        val context = dialog.context
        // The empty title falls back to fin_applet_third_userinfo_auth.
        assertEquals(context.getString(R.string.fin_applet_third_userinfo_auth), title(dialog))
        // The null notice starts with fin_applet_auth_notice_default formatted with "Complaint",
        // and both link words are still found in the text.
        assertTrue(notice(dialog).text.startsWith(context.getString(R.string.fin_applet_auth_notice_default, "Complaint")))
        assertEquals(setOf("Stock Terms", "Complaint"), links(dialog).keys)
        dialog.findViewById<TextView>(R.id.finBtnAuthRefuse).performClick()
        assertTrue(shadowOf(page.pageWebView.innerView).lastEvaluatedJavascript.contains("authorize:fail auth deny"))

        // Without customDocUrl the document name is no longer linked even though the notice
        // contains it; only "Complaint" stays a link.
        page.activity.appContext.getFinAppConfig().customDocUrl = null
        answer = IAuthInfoHandler.AuthInfo("Share", "Stock Terms, Complaint")
        // A night configuration switches the link colour to fin_applet_link_dark for the next
        // dialog.
        RuntimeEnvironment.setQualifiers("+night")
        val dark = authorize()
        assertEquals(setOf("Complaint"), links(dark).keys)
        assertEquals(context.getColor(R.color.fin_applet_link_dark), color(links(dark).getValue("Complaint")))
    }
}
