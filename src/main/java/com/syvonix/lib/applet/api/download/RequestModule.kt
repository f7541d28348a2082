/*
 * Sends HTTP requests for an applet through OkHttp and reports each outcome to an ICallback on the
 * main thread. downloadFile checks the URL with the app context's domain callback. It then builds
 * headers and a body from the JSON parameters and picks a client matching the timeout, socket
 * factory and cookie. Each Call is tracked in a concurrent map keyed by taskId or a random id.
 * Responses become a JSON result with status code, body, headers and cookies, and headers are also
 * sent to the activity as an onTaskHeadersReceived event; cancel and cancelAll cancel tracked
 * calls and drop them from the map.
 */
package com.syvonix.lib.applet.api.download

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.interceptor.RequestInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.CertAuthExt
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.JsonUtil
import com.syvonix.lib.applet.utils.MapUtil
import com.syvonix.lib.applet.utils.RefererUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * The context must be a FinAppHomeActivity: downloadFile casts it, and a failed cast lands in the
 * outer catch, which calls onFail.
 */
class RequestModule(private val context: Context, private val appContext: FinAppContext) {

    /**
     * Sixty seconds serves both as the default timeout and as the upper bound in
     * clientWithTimeout.
     */
    private val timeoutMillis = 60 * 1000L
    /**
     * Built once, on first use, from the shared client. Certificate checks are skipped only when
     * the config flag is set and the applet is local.
     */
    private val okHttpClient by lazy {
        appContext.getOkHttpUtil().getOkHttpClient().newBuilder()
            .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
            .addInterceptor(RequestInterceptor()).apply {
                if (appContext.getFinAppConfig().isIgnoreWebviewCertAuth
                    && appContext.isLocalApplet()
                ) {
                    CertAuthExt.ignoreCertAuth(this)
                }
            }.build()
    }

    /**
     * Every callback call is posted here, so callers are always answered on the main thread, even
     * on the synchronous socket-factory path.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Entries are removed when a call finishes or is cancelled; the map is shared between the
     * caller thread and OkHttp callback threads.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    companion object {
        // Only the Android release, brand and model vary; the rest of the string is fixed.
        fun userAgent(): String {
            return "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.BRAND} ${Build.MODEL}) AppleWebKit/537.36 (KHTML, like Gecko) Mobile/15A372 Chrome/67.0.3396.99 Safari/537.36"
        }
    }

    fun downloadFile(
        event: String,
        param: JSONObject,
        callback: ICallback,
        factory: SocketFactory? = null
    ) {
        val config = (context as FinAppHomeActivity).finAppletContainer.getFinAppConfig()
        val mFinAppInfo = context.mFinAppInfo
        try {
            val url = param.optString("url")

            // Without a domain callback nothing is sent and the callback gets a bare onFail.
            val domainCallback = (appContext as FinAppContextInner).apiDomainCallback ?: run {
                callback.onFail()
                return
            }

            val domainResult = domainCallback.invoke(url)
            if (!domainResult.isSuccess()) {
                callback.illegalDomain(event, domainResult)
                return
            }

            val headerObj = param.optJSONObject("header")
            val data = param.optString("data")
            // Only the first buffer entry is used, and only when its key is "data" and its base64
            // is not blank; its decoded bytes then replace the "data" string as the body.
            val nativeBufferData = param.optJSONArray("__nativeBuffers__")?.let {
                if (it.length() > 0) {
                    it.optJSONObject(0)?.let { nativeBuffer ->
                        val key = nativeBuffer.optString("key")
                        val base64 = nativeBuffer.optString("base64")
                        if (key == "data" && base64.isNotBlank()) {
                            Base64.decode(base64, Base64.NO_WRAP)
                        } else {
                            null
                        }
                    }
                } else {
                    null
                }
            }
            val responseType = param.optString("responseType")
            // Later putAll calls win: the default User-Agent can be overridden by config.header,
            // and both by the request's own header object.
            val headers = mutableMapOf("User-Agent" to userAgent())
            headers.putAll(config.header ?: mapOf())
            headers.putAll(JsonUtil.toMap(headerObj))
            //If referer is not set, add a default one built from the applet info
            val referer = RefererUtil.getReferer(mFinAppInfo)
            if (!MapUtil.containsKey(headers, "Referer") && referer.isNotEmpty()) {
                headers["Referer"] = referer
            }
            // OkHttp rejects header names or values with illegal characters here by throwing,
            // which the outer catch turns into onFail.
            val okHttpHeaders = Headers.of(headers)
            val requestBuilder = Request.Builder().headers(okHttpHeaders)

            var method = param.optString("method")
            // optLong gives 0 when timeout is absent, and clientWithTimeout then keeps the default
            // client.
            val timeout = param.optLong("timeout")
            val taskId = param.optString("taskId")
            if (TextUtils.isEmpty(method)) {
                method = "GET"
            }

            if ("GET" == method) {
                requestBuilder.url(url).get()
            } else {
                // When the header object is absent contentType is null, so the body has no media
                // type and is encoded as UTF-8. The key is matched in any case, as header names are.
                val contentType = headerObj?.let { h ->
                    h.keys().asSequence().find { it.equals("content-type", true) }?.let { h.optString(it) } ?: "application/json"
                }
                var mediaType: MediaType? = null
                var charset: Charset? = null
                if (!TextUtils.isEmpty(contentType)) {
                    // MediaType.parse yields null for text it cannot parse; a type such as
                    // "text/plain; charset=GBK" makes the data string be encoded in GBK.
                    mediaType = MediaType.parse(contentType)
                    charset = mediaType?.charset()
                }

                val requestBody =
                    if (nativeBufferData == null) {
                        RequestBody.create(mediaType, data.toByteArray(charset ?: Charsets.UTF_8))
                    } else {
                        // A native buffer body carries no media type, whatever Content-Type was
                        // given.
                        RequestBody.create(null, nativeBufferData)
                    }

                requestBuilder.url(url).let { builder ->
                    if (method.equals("HEAD", true)) {
                        builder.head()
                    } else {
                        builder.method(method, requestBody)
                    }
                }
            }

            // The merged Cookie value is kept so that an interceptor can set it again on the
            // request its chain receives.
            val cookie = okHttpHeaders.get("Cookie")
            val request = requestBuilder.build()

            var client = clientWithTimeout(timeout)

            if (factory != null) {
                client = client.newBuilder().socketFactory(factory).build()
            }

            if (!cookie.isNullOrEmpty()) {
                client = client.newBuilder().addInterceptor(Interceptor { chain ->
                    chain.proceed(
                        chain.request().newBuilder().header("Cookie", cookie).build()
                    )
                }).build()
            }
            val call = client.newCall(request)
            // Without a taskId the key is a random one, so such requests cannot be cancelled by id.
            val requestId =
                if (!taskId.isNullOrEmpty()) taskId else UUID.randomUUID().toString()
            // A second request with the same taskId replaces the map entry, so cancel(taskId)
            // reaches only the latest call.
            requests[requestId] = call
            val callResponse = object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    handler.post {
                        // Order decides the message: an UnknownHostException is reported as such
                        // even if cancelled, and a cancelled call that also timed out reports
                        // "abort", not "time out".
                        when {
                            e is UnknownHostException -> callback.unknownHost("request:fail")
                            call.isCanceled -> callback.fail("abort")
                            e is SocketTimeoutException -> callback.fail("time out")
                            else -> {
                                if (e is SSLPeerUnverifiedException) {
                                    callback.onFail(event.apiFail(e))
                                } else {
                                    callback.fail(e.localizedMessage ?: "")
                                }
                            }
                        }
                        FLog.e("RequestModuleHandler", "request onFailure : ${e.localizedMessage}")
                    }
                    // Removal runs on the callback thread at once, not in the posted block.
                    requests.remove(requestId)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val result = JSONObject()
                        result.put("statusCode", response.code())
                        val responseBody = response.body()
                        // The whole body is read into memory. For "arraybuffer" the bytes become
                        // text such as "[1, -2, 3]" with signed values; otherwise they are decoded
                        // with the platform default charset.
                        val data = if (responseBody == null) "" else when (responseType) {
                            "arraybuffer" -> Arrays.toString(responseBody.bytes())
                            else -> String(responseBody.bytes())
                        }
                        FLog.d("RequestModuleHandler", "request data length : ${data.length}")
                        result.put("data", data)
                        val headers = response.headers()
                        val headerJson = JSONObject()
                        val size = headers.size()
                        for (i in 0 until size) {
                            // Putting a repeated header name overwrites the earlier value, so only
                            // the last Set-Cookie survives here; cookies below collects them all.
                            headerJson.put(headers.name(i), headers.value(i))
                        }
                        // Both posts go to the same main-thread handler, so the headers event is
                        // delivered before onSuccess.
                        handler.post {
                            val params =
                                JSONObject().put("taskId", taskId).put("header", headerJson)
                            // context is smart-cast to FinAppHomeActivity here by the earlier cast
                            // in downloadFile.
                            context.subscribeHandler(
                                "onTaskHeadersReceived",
                                params.toString(),
                                0,
                                null
                            )
                        }
                        // Each Set-Cookie value is kept, matched in any case.
                        val cookies = JSONArray()
                        for (i in 0 until size) {
                            if (headers.name(i).equals("Set-Cookie", true)) {
                                cookies.put(headers.value(i))
                            }
                        }
                        result.put("cookies", cookies)
                        result.put("header", headerJson)
                        handler.post {
                            callback.onSuccess(result)
                            FLog.d("RequestModuleHandler", "request onResponse : $result")
                        }
                    } catch (e: JSONException) {
                        handler.post {
                            FLog.e("RequestModuleHandler", "request onResponse : $e")
                            callback.onFail()
                        }
                    } catch (e: IOException) {
                        // A body cut off while it is read fails as a network failure does.
                        onFailure(call, e)
                    }
                    // On the IOException path onFailure has already removed the entry; removing a
                    // missing key does nothing.
                    requests.remove(requestId)
                }
            }
            // With a socket factory the call runs on the caller's thread and blocks up to the
            // timeout; results still reach the callback through the main-thread handler.
            if (factory != null) {
                try {
                    val response = call.execute()
                    callResponse.onResponse(call, response)
                } catch (e: IOException) {
                    callResponse.onFailure(call, e)
                }
            } else {
                call.enqueue(callResponse)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Only timeouts from 1 to 59999 ms make a new client: 5000 gives 5 s for connect, read and
     * write, while 0, a negative value or 60000 and above keep the default client.
     */
    private fun clientWithTimeout(timeout: Long) =
        when {
            1L > timeout || timeoutMillis <= timeout -> okHttpClient
            else -> {
                okHttpClient.newBuilder().apply {
                    connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    readTimeout(timeout, TimeUnit.MILLISECONDS)
                    writeTimeout(timeout, TimeUnit.MILLISECONDS)
                }.build()
            }
        }

    fun cancel(taskId: String) {
        // Cancelling makes the call's onFailure report "abort", except for an
        // UnknownHostException; an unknown id does nothing.
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    fun cancelAll() {
        // Every tracked call is cancelled before the map is cleared; their onFailure callbacks
        // still run and remove keys that are already gone.
        requests.values.forEach { it.cancel() }
        requests.clear()
    }
}
