/*
 * Wraps one FinAppInfo as a String-to-String function that returns its avatar.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo

internal class AppAvatarFunction(
        private val info: FinAppInfo,
) : (String) -> String {

    /**
     * The appId argument is ignored.
     */
    override fun invoke(appId: String): String {
        return info.getAppAvatar()
    }

}
