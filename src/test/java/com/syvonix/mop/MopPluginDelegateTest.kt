/*
 * Registers a recording BaseApi for "chooseImage" on the plugin service's apisManager. It then
 * checks that MopPluginDelegate, holding a pending chooseImage Event, forwards activity results to
 * that api's onActivityResult together with the event's callback. onActivityResult returns true
 * for request codes 16777216 and 16777217 and false for 7, which is not passed on.
 */
package com.syvonix.mop

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.interfaces.Event
import com.syvonix.mop.service.MopPluginService
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MopPluginDelegateTest {
    /**
     * Records every forwarded call as [requestCode, resultCode, data, callback], so the calls and
     * their order can be compared in one assertion.
     */
    private class ImageApi(context: Context) : BaseApi(context) {
        val results = mutableListOf<List<Any?>>()
        override fun apis() = arrayOf("chooseImage")
        override fun invoke(event: String, param: JSONObject, callback: ICallback) {}
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
            results.add(listOf(requestCode, resultCode, data, callback))
        }
    }

    @Test
    fun handsResultsToTheEventsApi() {
        val api = ImageApi(RuntimeEnvironment.getApplication())
        MopPluginService.getInstance().apisManager.registerApi(api)
        val callback = object : ICallback {
            override fun onSuccess(result: JSONObject?) {}
            override fun onFail(result: JSONObject?) {}
        }
        // The event's name selects the registered api, and its callback is the one the api must
        // receive.
        val delegate = MopPluginDelegate().apply { event = Event("chooseImage", callback) }
        val data = Intent()
        assertTrue(delegate.onActivityResult(16777216, -1, data))
        assertTrue(delegate.onActivityResult(16777217, 0, null))
        assertFalse(delegate.onActivityResult(7, -1, data))
        // Only the two accepted calls arrive, each with the event's callback and with the Intent
        // or null exactly as passed in.
        assertEquals(listOf(listOf(16777216, -1, data, callback), listOf(16777217, 0, null, callback)), api.results)
    }
}
