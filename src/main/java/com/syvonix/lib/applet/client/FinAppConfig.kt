package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.sdk.api.IAuthInfoHandler

/**
 * The host app's settings for the SDK: the stores it opens applets from, the user and the UI.
 */
class FinAppConfig(
    /** The stores applets come from; the first is the one the applet screen asks. */
    var finStoreConfigs: List<FinStoreConfig> = emptyList(),
    var userId: String = "",
    var uiConfig: UIConfig? = null
) {
    /** Network APIs of local applets accept any certificate. */
    var isIgnoreWebviewCertAuth = false
    /** Headers the network APIs send with every request. */
    var header: Map<String, String>? = null
    /** Class name of the host's ILocalInterfaceAppletHandler, for applets the host describes. */
    var localInterfaceAppletHandlerClass: String? = null
    /** Gives the authorisation dialog its title and notice; null: the default ones. */
    var authInfoHandler: IAuthInfoHandler? = null
    /** A document (its name and address) that the authorisation notice links to where it names it. */
    var customDocName: String? = null
    /**
     * The document's address, the counterpart of customDocName.
     */
    var customDocUrl: String? = null

    /**
     * FinAppletContainer throws on creation unless uiConfig and its loadingLayoutCls are both set.
     */
    class UIConfig {
        /** Follow the system's dark mode. */
        var isAutoAdaptDarkMode = false
        var floatWindowConfig: FloatWindowConfig? = null
        /** The loading page the applet screen shows; it needs a (Context) constructor. */
        var loadingLayoutCls: Class<out IFinAppletLoadingPage>? = null
    }

    class FloatWindowConfig(var floatMode: Boolean = false)
}
