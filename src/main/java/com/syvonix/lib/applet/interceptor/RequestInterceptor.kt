package com.syvonix.lib.applet.interceptor

import com.syvonix.lib.applet.externallib.okhttp3.Interceptor
import com.syvonix.lib.applet.externallib.okhttp3.Response
import com.syvonix.lib.applet.modules.log.FLog

/** Logs each API request and the status it got (for both clients, see [Interceptor]). */
class RequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.a().real
        val response = chain.proceed(chain.a())
        FLog.d("RequestInterceptor", "${request.method()} ${request.url()} -> ${response.d()}")
        return response
    }
}

typealias AppletInterceptor = RequestInterceptor
