package com.syvonix.lib.applet.sdk.api

/**
 * Given by the host (FinAppConfig.authInfoHandler): supplies the title and notice text of an
 * applet's authorisation dialog, on any thread, through [IAuthInfoCallback].
 */
interface IAuthInfoHandler {

    /**
     * The answer comes through callback rather than a return value, so it may arrive later.
     */
    fun getAuthInfo(appId: String, callback: IAuthInfoCallback)

    /** An empty title or notice leaves the dialog's default one. */
    class AuthInfo(val title: String?, val copyWriting: String?)

    interface IAuthInfoCallback {
        fun authInfoCallback(authInfo: AuthInfo)
    }
}
