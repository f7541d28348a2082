package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo

/**
 * Implemented by a host that gives applet info itself instead of the store; named in
 * FinAppConfig.localInterfaceAppletHandlerClass, and made with its no-argument constructor.
 */
interface ILocalInterfaceAppletHandler {
    /**
     * Made by class name, hence the no-argument constructor. The answer goes through callback, so
     * it may come later.
     */
    fun getAppletInfo(context: Context, request: IFinAppletRequest, callback: FinCallback<FetchAppletInfo>)
}
