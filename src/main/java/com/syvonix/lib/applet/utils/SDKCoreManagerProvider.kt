package com.syvonix.lib.applet.utils

/** Gives the SDK's core manager, which decodes SDK keys. */
class SDKCoreManagerProvider private constructor() {
    private val sdkCoreManager = SDKCoreManager()

    fun getSdkCoreManager() = sdkCoreManager

    companion object {
        /**
         * Created on first access under lazy's synchronized default, so every caller shares one
         * manager.
         */
        val instance by lazy { SDKCoreManagerProvider() }
    }
}
