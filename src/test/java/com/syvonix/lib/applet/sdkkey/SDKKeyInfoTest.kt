package com.syvonix.lib.applet.sdkkey

import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SDKKeyInfoTest {
    @Test
    fun noKeyIsAccepted() {
        // A blank key is refused as well, before any decoding.
        assertNull(SDKKeyInfo.getSdkKeyInfo(" "))
        // The core refuses every key, again on a second call with the same key.
        assertNull(SDKKeyInfo.getSdkKeyInfo("not-a-key"))
        assertNull(SDKKeyInfo.getSdkKeyInfo("not-a-key"))
    }
}
