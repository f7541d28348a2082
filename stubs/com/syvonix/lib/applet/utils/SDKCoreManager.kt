// A stand-in for the SDK's native core that decodes SDK keys. An SDK key is a licence that only the
// real core can read, so this stand-in refuses every key (null): no key is made or passes here.
package com.syvonix.lib.applet.utils

class SDKCoreManager {
    fun decodeKeyBySM(sdkKey: String): String? = null

    fun decodeKey(sdkKey: String): String? = null
}
