package com.syvonix.lib.applet.local.handler

import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.sdk.api.ILocalInterfaceAppletHandler
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo

/**
 * Each call makes a new handler. A missing class, no no-argument constructor or a class that is
 * not a handler throws.
 */
object LocalInterfaceAppletHandlerProvider {
    /** A new instance of the host's handler class named [className]; null when none is named. */
    @JvmStatic
    fun getHandler(className: String?): ILocalInterfaceAppletHandler? =
        className?.let { Class.forName(it).getDeclaredConstructor().newInstance() as ILocalInterfaceAppletHandler }
}

fun FetchAppletInfo.toFinStoreApp() =
    FinStoreApp(appId, appTitle, appAvatar, version, sequence, frameworkVersion, url = url)
