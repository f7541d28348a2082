package com.syvonix.lib.applet.utils

import okhttp3.OkHttpClient

/** The applet's one HTTP client. */
class OkHttpUtil {
    private val sharedClient by lazy { OkHttpClient() }

    fun getHttpClient(): OkHttpClient = sharedClient

    fun getOkHttpClient() = sharedClient

    fun getClient() = getOkHttpClient()
}
