package com.syvonix.lib.applet.modules.common

import android.content.Context
import java.util.UUID

/** The device's id for the store: made once, then kept in the SDK's preferences. */
class DeviceIdProvider(private val context: Context) {
    fun getDeviceId(): String {
        val prefs = context.getSharedPreferences("fin_applet_device", Context.MODE_PRIVATE)
        // The first call stores a random UUID. Every later call returns that same id until the
        // app's data is cleared.
        return prefs.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }
    }
}
