/*
 * An OkHttp interceptor that passes each request on unchanged and logs it once its response
 * arrives.
 */
package com.syvonix.lib.applet.interceptor

import com.syvonix.lib.applet.modules.log.FLog
import okhttp3.Interceptor
import okhttp3.Response

/** Logs each API request and the status it got. */
class RequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // proceed runs the rest of the chain first, so a request that throws is never logged.
        val response = chain.proceed(request)
        FLog.d("RequestInterceptor", "${request.method()} ${request.url()} -> ${response.code()}")
        return response
    }
}

/**
 * The same interceptor under the AppletInterceptor name.
 */
typealias AppletInterceptor = RequestInterceptor
