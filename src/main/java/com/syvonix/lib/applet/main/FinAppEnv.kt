package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig

/**
 * The SDK's process-wide settings, given by the host app before it opens an applet.
 */
object FinAppEnv {
    /**
     * Reading it before the host sets it throws UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var finAppConfig: FinAppConfig
}
