/*
 * Runs the applet "uploadFile" call: it checks the target URL against the domain checker, resolves
 * the applet's file path to a local file that must lie inside the applet's own folders, and posts
 * that file as a multipart form through OkHttp. The upload runs asynchronously. Each pending Call
 * is kept in requests, keyed by taskId or by a random UUID, so cancelTask and onDestroy can cancel
 * it. UploadCallback removes that entry when the call ends. Progress, response headers and the
 * final result are all handed back through HANDLER.
 */
package com.syvonix.lib.applet.api.download

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import android.webkit.MimeTypeMap

import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.interceptor.AppletInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.CertAuthExt
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.streamload.check.StreamLoadChecker
import com.syvonix.lib.applet.utils.JsonUtil
import com.syvonix.lib.applet.utils.MapUtil
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.ProgressRequestBody
import com.syvonix.lib.applet.utils.RefererUtil
import com.syvonix.lib.applet.utils.StreamLoadUtil

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLPeerUnverifiedException

import org.json.JSONException
import org.json.JSONObject

class UploadFileModule(context: Context, private val apiListener: ApiListener) : BaseApi(context) {
    private val defaultTimeoutMs: Long = 60000L
    /**
     * Built once, on first use, from the app-wide client with 60 s timeouts and AppletInterceptor
     * added. Certificate checks are skipped only when the config flag is set and the applet is
     * local.
     */
    private val okHttpClientLazy = lazy {
        apiListener.appContext.getOkHttpUtil().getOkHttpClient().newBuilder()
                .connectTimeout(defaultTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(defaultTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(defaultTimeoutMs, TimeUnit.MILLISECONDS)
                .addInterceptor(AppletInterceptor()).apply {
                    if (apiListener.appContext.getFinAppConfig().isIgnoreWebviewCertAuth && apiListener.appContext.isLocalApplet()) {
                        CertAuthExt.ignoreCertAuth(this)
                    }
                }.build()
    }

    private fun getOkHttpClient(): OkHttpClient {
        return okHttpClientLazy.value
    }

    /**
     * Concurrent because OkHttp callbacks remove entries on its dispatcher threads, while
     * cancelTask and onDestroy touch the map from other threads.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    override fun apis(): Array<String> {
        return arrayOf("uploadFile")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("UploadModule", "invoke $param")
        val finAppletContainer = (context as FinAppHomeActivity).finAppletContainer
        val finAppInfo = context.mFinAppInfo
        val config = finAppletContainer.getFinAppConfig()

        //url
        val urlStr = param.optString("url")

        // 校验
        val appContext = apiListener.appContext as FinAppContextInner
        val checker = appContext.getDomainChecker()
        // A missing domain checker fails the call without a message, before the URL is even looked
        // at.
        if (checker == null) {
            callback.onFail()
            return
        }
        if (urlStr.isEmpty()) {
            fail(callback, "url is null or nil")
            return
        }
        // The whole string must match Patterns.WEB_URL, not just a prefix of it.
        if (!Patterns.WEB_URL.matcher(urlStr).matches()) {
            callback.onFail(apiFail(event, "Not a web url($urlStr)"))
            return
        }

        // 域名校验
        val verifyHost = checker.checkUploadUrl(urlStr)
        if (!verifyHost.isAllowed()) {
            illegalDomain(callback, event, verifyHost)
            return
        }

        //filePath 小程序文件路径
        val filePathStr = param.optString("filePath")

        //name 必须，文件对应的 key
        val nameStr = param.optString("name")

        //header
        val headerJson = param.optJSONObject("header")

        //formData 额外的 post 数据
        val formDataJson = param.optJSONObject("formData")

        val taskId = param.optString("taskId")
        val timeout = param.optLong("timeout")

        // Both filePath and name are required; if either is empty, the call fails with no message.
        if (!TextUtils.isEmpty(filePathStr) && !TextUtils.isEmpty(nameStr)) {

            val path = when {
                filePathStr.startsWith("finfile://") -> {
                    AbsAppletDirProvider.convertFinFilePath(
                        context, apiListener.appConfig, filePathStr
                    )
                }
                filePathStr.startsWith("file:") -> {
                    filePathStr.substring(5)
                }
                else -> {
                    if (StreamLoadChecker.isStreamLoad(context.appId)) {
                        StreamLoadUtil.getStreamFile(context, filePathStr, context.mAppConfig).absolutePath
                    } else {
                        apiListener.appConfig.getMiniAppSourcePath(context) + filePathStr
                    }
                }
            }

            // 表单参数
            val formData: Map<String, String> = JsonUtil.Companion.toStringMap(formDataJson)
            // 请求头
            val map = mutableMapOf<String, String>("User-Agent" to RequestModule.Companion.getUserAgent())
            // Headers are layered in order: User-Agent first, then the config headers, then the
            // caller's headers. A later putAll replaces an earlier value for the same key, so the
            // caller can override User-Agent.
            val headerMap = config.header ?: emptyMap()
            map.putAll(headerMap)
            val headers = JsonUtil.Companion.toStringMap(headerJson)
            map.putAll(headers)
            // Referer覆盖
            val referer = RefererUtil.getReferer(finAppInfo)
            // headers 中已经存在 referer 就不用修改了
            if (!MapUtil.hasKey(map, "Referer") && referer.isNotEmpty()) {
                map["Referer"] = referer
            }
            val okHeaders = Headers.of(map)

            val file = File(path)
            // Only files in the applet's own folders are sent: an absolute path or one with ".."
            // would otherwise reach any file of the device or of the host app.
            val appConfig = apiListener.appConfig
            val folders = listOf(File(appConfig.sourcePath), StreamLoadUtil.getStreamFile(context, "", appConfig),
                AppletUsrDirProvider.createByAppConfig(context, appConfig).getDirForWrite(),
                AppletTempDirProvider.createByAppConfig(context, appConfig).getDirForWrite())
            // canonicalPath resolves ".." and symlinks before the prefix test. The separator is
            // appended so that a folder "/x/src" does not also admit "/x/src2/a".
            if (folders.none { file.canonicalPath.startsWith(it.canonicalPath + File.separator) }) {
                return fail(callback, "permission denied, open $filePathStr")
            }
            // A file that can't be read is reported before a request is built: OkHttp would put the
            // connection of a body that fails half-written back in its pool.
            runCatching { file.inputStream().close() }.onFailure { return fail(callback, it.message.orEmpty()) }

            val builder = MultipartBody.Builder().apply {
                setType(MultipartBody.FORM)
            }

            formData.forEach {
                builder.addFormDataPart(it.key, it.value)
            }

            // The file part takes its MIME type from the extension, so "a.png" gives image/png. An
            // unknown or missing extension falls back to application/octet-stream.
            builder.addFormDataPart(
                nameStr,
                file.name,
                RequestBody.create(MediaType.parse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "application/octet-stream"), file)
            )
            val request = Request
                .Builder()
                .headers(okHeaders)
                .url(urlStr)
                .post(ProgressRequestBody(builder.build(), object : ProgressListener {
                    // Starts at 0, so the first progress report always passes the throttle.
                    private var lastUpdate = 0L

                    override fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                        // 进度回调节流：200ms 内只回调一次，完成时除外
                        if (System.currentTimeMillis() - lastUpdate < 200 && !done) {
                            return
                        }
                        lastUpdate = System.currentTimeMillis()
                        // Once a task is cancelled or finished, its key is gone and no further
                        // progress events are sent.
                        if (!requests.containsKey(taskId)) return
                        val result = mutableMapOf<String, Any>()
                        result["taskId"] = taskId
                        // Integer percentage: 512 bytes written of 2048 gives 100 * 512 / 2048 =
                        // 25.
                        result["progress"] = 100 * bytesWritten / contentLength
                        result["totalBytesSent"] = bytesWritten
                        result["totalBytesExpectedToSend"] = contentLength
                        HANDLER.post {
                            context.subscribeHandler("onTaskProgressUpdate", gSon.toJson(result), 0, null)
                        }
                    }
                }))
                .build()

            // A caller timeout can only shorten the default. Values of 0, negative, or 60000 and
            // above keep the 60 s client.
            val okHttpClient = clientWithTimeout(timeout)
            //Fetch the cookie
            val cookie = okHeaders.get("Cookie")
            // When a Cookie header was supplied, a derived client with CookieInterceptor is used
            // so the value is set again on the outgoing request. Otherwise the shared client is
            // used as is.
            val client = if (!cookie.isNullOrEmpty()) {
                okHttpClient.newBuilder().addInterceptor(CookieInterceptor(cookie)).build()
            } else {
                okHttpClient
            }
            val call = client.newCall(request)
            // Uploads without a taskId still get a key, so onDestroy can cancel them; cancelTask
            // can reach only the ones started with a taskId.
            val key = if (taskId.isEmpty()) UUID.randomUUID().toString() else taskId
            requests[key] = call
            call.enqueue(UploadCallback(callback, event, key, taskId))

        } else {
            callback.onFail()
        }
    }

    /**
     * Takes OkHttp's result on a dispatcher thread and turns it into callback results, posting
     * each one through HANDLER.
     */
    inner class UploadCallback(
        private val callback: ICallback,
        private val event: String,
        private val requestKey: String,
        private val taskId: String
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            HANDLER.post(FailureRunnable(e, call))
            // The entry is removed right after posting, so a failure with no taskId leaves nothing
            // behind in requests.
            requests.remove(requestKey)
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                val responseHeaders = response.headers()
                // Header names are collected into a map, so a repeated header such as Set-Cookie
                // keeps only its last value.
                val header = (0 until responseHeaders.size()).map {
                    Pair(responseHeaders.name(it), responseHeaders.value(it))
                }.toMap()
                // The headers event is posted before the success result, so the applet sees
                // onTaskHeadersReceived first.
                HANDLER.post(HeadersRunnable(header))
                val result = JSONObject()
                result.put("statusCode", response.code())
                // Reading the body can throw IOException; that is reported through FailureRunnable
                // just like a network failure.
                result.put("data", response.body()!!.string())
                HANDLER.post(SuccessRunnable(result))
            } catch (e: JSONException) {
                FLog.e("UploadModule", "uploadFile assemble result exception!")
                HANDLER.post(FailRunnable())
            } catch (e: IOException) {
                HANDLER.post(FailureRunnable(e, call))
            }
            // Runs on every path through onResponse, including both caught exceptions.
            requests.remove(requestKey)
        }

        /**
         * Sorts the failure into a message. The order of the checks matters: an unknown host is
         * reported first. Any other exception on a cancelled call, including a timeout, is
         * reported as "abort".
         */
        inner class FailureRunnable(private val exception: IOException, private val call: Call) :
            Runnable {
            override fun run() {
                if (exception is UnknownHostException) {
                    unknownHost(callback, "uploadFile:fail upload fail:")
                } else if (call.isCanceled) {
                    fail(callback, "abort")
                } else if (exception is SocketTimeoutException) {
                    fail(callback, "fail:time out")
                } else if (exception is SSLPeerUnverifiedException) {
                    callback.onFail(apiFail(event, exception))
                } else {
                    fail(callback, exception.message ?: "")
                }

                FLog.e("UploadModule", "upload onFailure : ${exception.localizedMessage}")
            }
        }

        /**
         * Uses the outer taskId, which may be empty when the caller gave none.
         */
        inner class HeadersRunnable(private val headers: Map<String, String>) : Runnable {
            override fun run() {
                (context as FinAppHomeActivity).subscribeHandler(
                    "onTaskHeadersReceived", gSon.toJson(
                        mapOf<String, Any>(
                            "taskId" to taskId,
                            "header" to headers
                        )
                    ), 0, null
                )
            }
        }

        inner class SuccessRunnable(private val result: JSONObject) : Runnable {
            override fun run() {
                callback.onSuccess(result)
            }
        }

        inner class FailRunnable : Runnable {
            override fun run() {
                callback.onFail()
            }
        }
    }

    /**
     * Cancelled calls still reach onFailure afterwards, which posts an "abort" failure through
     * FailureRunnable.
     */
    override fun onDestroy() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }

    /**
     * For example, 5000 gives a client with 5 s connect, read and write timeouts, while 90000
     * returns the shared 60 s client.
     */
    private fun clientWithTimeout(customTimeout: Long): OkHttpClient {
        return if (0 < customTimeout && customTimeout < defaultTimeoutMs) {
            getOkHttpClient().newBuilder().connectTimeout(customTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(customTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(customTimeout, TimeUnit.MILLISECONDS).build()
        } else {
            getOkHttpClient()
        }
    }

    /**
     * Cancelling makes OkHttp report the call to onFailure, which returns "abort" to the original
     * callback.
     */
    fun cancelTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    /**
     * header() replaces any Cookie value already on the request rather than adding a second one.
     */
    class CookieInterceptor(private val cookie: String) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request =
                chain.request().newBuilder().header("Cookie", cookie).build()
            return chain.proceed(request)
        }
    }

}
