package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.externallib.okhttp3.OkHttpClient

/** The applet's one HTTP client, under the SDK's OkHttp names or as plain OkHttp. */
class OkHttpUtil {
    private val client by lazy { okhttp3.OkHttpClient() }

    fun getHttpClient(): okhttp3.OkHttpClient = client

    fun getOkHttpClient() = OkHttpClient(client)

    fun getClient() = getOkHttpClient()
}
