/*
 * Holds one action of the applet screen: opening the store's complaint page for the running
 * applet.
 */
package com.syvonix.lib.applet.page.view.moremenu

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.webview.WebViewActivity

object MoreMenuHelper {

    /** Opens the applet's complaint page, served by the applet's store, in [WebViewActivity]. */
    fun goToFeedbackPage(activity: FinAppHomeActivity) {
        // Only the first store config's server is used, and first() throws NoSuchElementException
        // when the list is empty.
        val apiServer = activity.appContext.getFinAppConfig().finStoreConfigs.first().apiServer
        WebViewActivity.launcher.start(activity, "$apiServer/complaint?appId=${activity.appId}",
            activity.getString(R.string.fin_applet_complaint), "complaint", appId = activity.appId)
    }
}
