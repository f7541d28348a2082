// Stand-in for the SDK's renamed copy of OkHttp (externallib.okhttp3): thin classes with its
// one-letter member names, each handing the call on to real OkHttp 3.14.9 (`real`).
package com.syvonix.lib.applet.externallib.okhttp3

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory

class OkHttpClient(val real: okhttp3.OkHttpClient) {
    fun newBuilder() = Builder(real.newBuilder())
    fun newCall(request: Request) = Call(real.newCall(request.real))

    class Builder(val real: okhttp3.OkHttpClient.Builder) {
        fun a(timeout: Long, unit: TimeUnit) = apply { real.connectTimeout(timeout, unit) }
        fun c(timeout: Long, unit: TimeUnit) = apply { real.readTimeout(timeout, unit) }
        fun d(timeout: Long, unit: TimeUnit) = apply { real.writeTimeout(timeout, unit) }
        fun b(interceptor: Interceptor) = apply { real.addInterceptor(interceptor) }
        fun socketFactory(factory: SocketFactory) = apply { real.socketFactory(factory) }
        fun build() = OkHttpClient(real.build())
    }
}

/** Also a real OkHttp interceptor, so one class serves both clients. */
fun interface Interceptor : okhttp3.Interceptor {
    fun intercept(chain: Chain): Response

    override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response = intercept(Chain(chain)).real

    class Chain(private val real: okhttp3.Interceptor.Chain) {
        fun a() = Request(real.request())
        fun proceed(request: Request) = Response(real.proceed(request.real))
    }
}

interface Callback {
    fun onFailure(call: Call, e: IOException)
    fun onResponse(call: Call, response: Response)
}

class Call(private val real: okhttp3.Call) {
    fun enqueue(callback: Callback) = real.enqueue(object : okhttp3.Callback {
        override fun onFailure(call: okhttp3.Call, e: IOException) = callback.onFailure(this@Call, e)
        override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) =
            callback.onResponse(this@Call, Response(response))
    })

    fun cancel() = real.cancel()
    fun b() = Response(real.execute())
    fun c() = real.isCanceled
}

class Request(val real: okhttp3.Request) {
    fun f() = Builder(real.newBuilder())

    class Builder(val real: okhttp3.Request.Builder = okhttp3.Request.Builder()) {
        fun headers(headers: Headers) = apply { real.headers(headers.real) }
        fun b(url: String) = apply { real.url(url) }
        fun b() = apply { real.get() }
        fun c() = apply { real.head() }
        fun b(body: RequestBody) = apply { real.post(body.real) }
        fun method(method: String, body: RequestBody?) = apply { real.method(method, body?.real) }
        fun b(name: String, value: String) = apply { real.header(name, value) }
        fun a() = Request(real.build())
    }
}

class Headers(val real: okhttp3.Headers) {
    fun a(name: String): String? = real.get(name)
    fun b() = real.size()
    fun a(i: Int): String = real.name(i)
    fun b(i: Int): String = real.value(i)

    companion object {
        @JvmStatic
        fun of(map: Map<String, String>) = Headers(okhttp3.Headers.of(map))
    }
}

class Response(val real: okhttp3.Response) {
    fun d() = real.code()
    fun a() = real.body()?.let(::ResponseBody)
    fun q() = Headers(real.headers())
}

class ResponseBody(private val real: okhttp3.ResponseBody) {
    fun bytes(): ByteArray = real.bytes()
    fun r(): String = real.string()
}

class MediaType(val real: okhttp3.MediaType) {
    fun a() = real.charset()

    companion object {
        @JvmStatic
        fun b(s: String?) = s?.let { okhttp3.MediaType.parse(it) }?.let(::MediaType)
    }
}

open class RequestBody(val real: okhttp3.RequestBody) {
    companion object {
        @JvmStatic
        fun create(type: MediaType?, content: ByteArray) = RequestBody(okhttp3.RequestBody.create(type?.real, content))

        @JvmStatic
        fun create(type: MediaType?, file: File) = RequestBody(okhttp3.RequestBody.create(type?.real, file))
    }
}

class MultipartBody {
    class Builder {
        private val real = okhttp3.MultipartBody.Builder()
        fun setType(type: MediaType) = apply { real.setType(type.real) }
        fun addFormDataPart(name: String, value: String) = apply { real.addFormDataPart(name, value) }
        fun addFormDataPart(name: String, fileName: String, body: RequestBody) =
            apply { real.addFormDataPart(name, fileName, body.real) }

        fun build() = RequestBody(real.build())
    }

    companion object {
        @JvmField
        val f_2 = MediaType(okhttp3.MultipartBody.FORM)
    }
}
