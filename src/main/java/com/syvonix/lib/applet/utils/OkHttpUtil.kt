package com.syvonix.lib.applet.utils

import okhttp3.OkHttpClient

/** The applet's one HTTP client. */
class OkHttpUtil {
    /**
     * Made on first use; each OkHttpUtil holds its own client.
     */
    private val client by lazy { OkHttpClient() }

    fun getOkHttpClient(): OkHttpClient = client
}
