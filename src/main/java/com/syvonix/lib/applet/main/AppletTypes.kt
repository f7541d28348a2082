package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest

/**
 * What kind of applet an applet's info names.
 */
object AppletTypes {
    /** The source of applets that the host ships in its assets. */
    const val LOCAL_ASSETS = "LOCAL_ASSETS"

    /**
     * Only the exact value "game"; anything else is a mini program.
     */
    fun isGame(info: FinAppInfo) = info.appletType == "game"

    fun isLocalInterfaceApplet(info: FinAppInfo) = info.fromType == IFinAppletRequest.Type.LOCAL_INTERFACE.name

    fun isLocalAssetsApplet(info: FinAppInfo) = info.fromType == LOCAL_ASSETS
}
