package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.store.FinAppletType

/** A request to open an applet, as handed to a host's applet handler. */
class IFinAppletRequest private constructor(val type: Type, val apiServer: String, val appId: String) {
    /**
     * Defaults to a release applet; callers set these after creation.
     */
    var appType: FinAppletType = FinAppletType.RELEASE
    var extraData: Map<String, Any?>? = null
    var startParams: FinAppInfo.StartParams? = null

    enum class Type { LOCAL_INTERFACE }

    companion object {
        /** An applet whose info comes from the host's local interface handler. */
        @JvmStatic
        fun fromLocalInterface(apiServer: String, appId: String) = IFinAppletRequest(Type.LOCAL_INTERFACE, apiServer, appId)
    }
}
