package com.syvonix.lib.applet.api.download

import android.content.Context
import android.text.TextUtils
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.unknownHost
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.interceptor.RequestInterceptor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.ext.CertAuthExt
import com.syvonix.lib.applet.modules.ext.MimeTypeExt
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.HeaderUtil
import com.syvonix.lib.applet.utils.IOUtil
import com.syvonix.lib.applet.utils.JsonUtil
import com.syvonix.lib.applet.utils.ProgressHelper
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.RefererUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException

class DownloadHandler(private val context: Context, private val apiListener: ApiListener) {
    /**
     * Live calls keyed by taskId, or by a random UUID when none is given; the callbacks remove
     * their own entry once they finish, and cancel and cancelAll remove entries too.
     */
    private val requests = ConcurrentHashMap<String, Call>()
    /**
     * Upper bound and default for the connect, read and write timeouts, in milliseconds.
     */
    private val timeoutMillis = 60000L
    /**
     * Both directory providers are built only on first use, from the app config current at that
     * time.
     */
    private val tempDirProviderLazy = lazy {
        AppletTempDirProvider.createByAppConfig(
            context,
            apiListener.getAppConfig()
        )
    }

    private val usrDirProviderLazy = lazy {
        AppletUsrDirProvider.createByAppConfig(
            context,
            apiListener.getAppConfig()
        )
    }

    fun downloadFile(event: String, param: JSONObject, callback: ICallback) {
        val mFinAppletContainer = (context as FinAppHomeActivity).getFinAppletContainer()
        val appConfig = mFinAppletContainer.getFinAppConfig()
        val mFinAppInfo = context.getMFinAppInfo()

        fun fail() {
            callback.onFail()
        }

        val url = param.optString("url")
        if (url.isBlank()) {
            fail()
            return
        }

        val timeout = param.optLong("timeout")
        // Only values from 1 to 59999 are kept; a missing timeout (0) or 90000 both become 60000.
        val writeAndReadTimeout = if (1 <= timeout && timeout < timeoutMillis) {
            timeout
        } else {
            timeoutMillis
        }

        val filePath = param.optString("filePath").orEmpty()
        if (filePath.isNotEmpty() && !filePath.startsWith("finfile://usr/")) {
            callback.fail("permission denied, open $filePath")
            return
        }

        if (!URLUtil.isNetworkUrl(url)) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }

        val appContext = apiListener.getAppContext() as FinAppContextInner

        val domainInfo = appContext.getDomainChecker()?.check(url)
        if (domainInfo == null) {
            fail()
            return
        }

        if (!domainInfo.isLegal()) {
            callback.illegalDomain(event, domainInfo)
            return
        }

        // A non-empty filePath switches the target from the temp directory to the user directory.
        var distPath = getTempDirProvider().getDirForWrite().absolutePath
        if (filePath.isNotEmpty()) {
            distPath = getUsrDirProvider().getDirForWrite().absolutePath
        }
        if (TextUtils.isEmpty(distPath)) {
            fail()
            return
        }

        val taskId = param.optString("taskId").orEmpty()
        val header = param.optJSONObject("header")
        // Later maps override earlier ones, so request headers win over app config headers, which
        // win over the default User-Agent.
        val headerMap = mutableMapOf("User-Agent" to UserAgentHelper.getUserAgent())
        headerMap.putAll(appConfig.header.orEmpty())
        headerMap.putAll(JsonUtil.toMap(header))

        val referer = RefererUtil.getReferer(mFinAppInfo)
        // A Referer is added only when the caller and the config gave none.
        if (!HeaderUtil.containsHeader(headerMap, "Referer") && referer.isNotEmpty()) {
            headerMap["Referer"] = referer
        }

        val requestHeader = Headers.of(headerMap)
        val request = Request.Builder()
            .headers(requestHeader)
            .url(url)
            .build()

        // Each download gets its own listener, so the 200 ms throttle state is not shared between
        // downloads.
        val progressListener = object : ProgressListener {
            private var lastProgressTime = 0L
            override fun onProgress(bytesWritten: Long, totalBytes: Long, done: Boolean) {
                // Throttle progress events to one per 200 ms, except the final one
                if (System.currentTimeMillis() - lastProgressTime < 200 && !done) {
                    return
                }
                lastProgressTime = System.currentTimeMillis()
                // This looks up the raw taskId, so a download started without a taskId (stored
                // under a random key) sends no progress events.
                if (!requests.containsKey(taskId)) {
                    return
                }
                val progressData = mutableMapOf<String, Any?>()
                progressData["taskId"] = taskId
                // Example: 512 of 2048 bytes gives 25; a totalBytes of -1 makes the quotient
                // negative, which is raised to 0, and a total of 0 is divided as 1 to avoid
                // division by zero.
                progressData["progress"] =
                    (100 * bytesWritten / if (totalBytes == 0L) 1L else totalBytes).coerceAtLeast(0L)
                progressData["totalBytesWritten"] = bytesWritten
                progressData["totalBytesExpectedToWrite"] = totalBytes.coerceAtLeast(0L)
                (context as FinAppHomeActivity).runOnUiThread {
                    context.subscribeHandler("onTaskProgressUpdate",
                        getGSon().toJson(progressData), 0, null)
                }
            }
        }
        val progressOkHttpClient = ProgressHelper.withProgressListener(
            apiListener.getAppContext().getOkHttpUtil().getOkHttpClient(), progressListener
        )

        val builder = progressOkHttpClient.newBuilder()
            .connectTimeout(writeAndReadTimeout, TimeUnit.MILLISECONDS)
            .readTimeout(writeAndReadTimeout, TimeUnit.MILLISECONDS)
            .writeTimeout(writeAndReadTimeout, TimeUnit.MILLISECONDS)
            .addInterceptor(RequestInterceptor())

        // Certificate checks are skipped only when the config asks for it and the applet is a
        // local one.
        if (appConfig.isIgnoreWebviewCertAuth && apiListener.getAppContext().isLocalApplet()) {
            CertAuthExt.ignoreCertAuth(builder)
        }

        val okHttpClient = builder.build()

        val call = okHttpClient.newCall(request)
        // Without a taskId the key is a random one, which the caller cannot know, so such a
        // download can only be stopped by cancelAll.
        val id = if (taskId.isEmpty()) UUID.randomUUID().toString() else taskId
        requests[id] = call

        // The map entry is stored before enqueueing so a cancel issued right away can find the
        // call.
        call.enqueue(DownloadCallback(callback, event, id, taskId, filePath, distPath))
    }

    /**
     * OkHttp callback for a single download; it writes the body to disk on OkHttp's thread and
     * delivers results on the UI thread.
     */
    private inner class DownloadCallback(
        private val callback: ICallback,
        private val event: String,
        private val key: String,
        private val taskId: String,
        private val filePath: String,
        private val dirPath: String,
    ) : Callback {

        /**
         * The body is saved and success is reported for any HTTP status, so callers must inspect
         * statusCode.
         */
        override fun onResponse(call: Call, response: Response) {
            val headers = mutableMapOf<String, String>()
            val header = response.headers()
            for (i in (0 until header.size())) {
                headers[header.name(i)] = header.value(i)
            }
            (context as FinAppHomeActivity).runOnUiThread {
                context.subscribeHandler("onTaskHeadersReceived",
                    getGSon().toJson(
                        mapOf(
                            "taskId" to taskId,
                            "header" to headers
                        )
                    ), 0, null)
            }

            val statusCode = response.code()

            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            var file: File? = null
            try {
                // Parameters are dropped, so "text/plain; charset=utf-8" becomes "text/plain".
                val contentType = response.body()?.contentType()?.toString()?.substringBefore(";").orEmpty()
                // The extension is tried from the platform MIME table, then MimeTypeExt, then the
                // Content-Disposition file name, and falls back to "bin"; a "bin" from either
                // table is discarded so the header still gets a chance.
                var fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType)
                    .takeIf { !it.isNullOrEmpty() && it != "bin" }
                if (fileExtension.isNullOrEmpty()) {
                    fileExtension = MimeTypeExt.getExtensionFromMimeType(contentType)
                }

                if (fileExtension == "bin") {
                    fileExtension = null
                }

                if (fileExtension.isNullOrEmpty()) {
                    val dispositionFileName = parseFileName(response)
                    // Example: filename="report.pdf" yields "pdf"; a name without a dot yields "",
                    // which then falls back to "bin".
                    fileExtension = dispositionFileName?.substringAfterLast(".", "")
                }

                if (fileExtension.isNullOrEmpty()) {
                    fileExtension = "bin"
                }

                if (fileExtension.isNotEmpty()) {
                    fileExtension = ".$fileExtension"
                }

                // Example: "tmp_<current millis>.pdf" in the temp directory.
                var tmpFileName = "tmp_${System.currentTimeMillis()}$fileExtension"

                if (filePath.isNotEmpty()) {
                    tmpFileName = filePath.substringAfter("finfile://usr/")
                }

                file = File(dirPath, tmpFileName)
                // A name such as "../x" resolves outside the directory; throwing here is caught
                // below, which clears file and leads to a failure result.
                if (!isInsideDir(dirPath, file)) {
                    response.close()
                    throw IOException("invalid file path: $filePath")
                }
                inputStream = response.body()!!.byteStream()

                outputStream = FileOutputStream(file)

                val bytes = ByteArray(4096)
                var length: Int
                // read returns -1 at end of stream, which ends the copy; a null stream is also
                // treated as -1.
                while (inputStream?.read(bytes).also { length = it ?: -1 } != -1) {
                    outputStream.write(bytes, 0, length)
                }
                outputStream.flush()
            } catch (e: IOException) {
                // Any I/O error, including an interrupted read, leaves file null so the UI step
                // reports a failure.
                file = null
            } finally {
                IOUtil.closeQuietly(inputStream, outputStream)
            }

            var tempFilePath = file?.name?.let { "finfile://$it" }
            // When a target path was given, this value only has to be non-null, because the result
            // reports the caller's filePath instead.
            if (filePath.isNotEmpty() && file != null) {
                tempFilePath = "finfile://usr/${file?.name}"
            }

            (context as FinAppHomeActivity).runOnUiThread {
                if (tempFilePath.isNullOrBlank()) {
                    callback.onFail()
                    return@runOnUiThread
                }
                try {
                    val result = JSONObject()
                    result.put("statusCode", statusCode)
                    if (filePath.isNotEmpty()) {
                        result.put("filePath", filePath)
                    } else {
                        result.put("tempFilePath", tempFilePath)
                    }
                    callback.onSuccess(result)
                } catch (e: JSONException) {
                    FLog.e(TAG, "downloadFile assemble result exception!")
                    callback.onFail()
                }
            }
            // Removed after posting the result, so a cancel arriving now finds no call and has no
            // effect.
            requests.remove(key)
        }

        /**
         * Branch order matters: an unknown host is reported first, then a cancelled call is
         * reported as "abort" whatever exception it produced, then timeouts and certificate
         * errors.
         */
        override fun onFailure(call: Call, e: IOException) {
            (context as FinAppHomeActivity).runOnUiThread {
                when {
                    e is UnknownHostException -> {
                        callback.unknownHost("downloadFile:fail download fail:")
                    }
                    call.isCanceled() -> {
                        callback.fail("abort")
                    }
                    e is SocketTimeoutException -> {
                        callback.fail("fail:time out")
                    }
                    e is SSLPeerUnverifiedException -> {
                        callback.onFail(apiFail(event, e))
                    }
                    else -> {
                        callback.fail(e.message.orEmpty())
                    }
                }

                FLog.e(TAG, "download onFailure : " + e.localizedMessage)
            }

            requests.remove(key)
        }
    }

    /**
     * Takes the first segment beginning with "filename" and the text after its last "="; for
     * attachment; filename="a.txt" it returns a.txt, and with no "=" it returns null.
     */
    private fun parseFileName(response: Response): String? {
        val dispositionHeader = response.header("Content-Disposition") ?: return null
        val dispositionValues = dispositionHeader.split(";").map { it.trim() }
        val fileNameValue = dispositionValues.find { it.startsWith("filename") } ?: return null
        val valuePair = fileNameValue.split("=")
        if (valuePair.size <= 1) return null
        var fileName = valuePair.last()
        fileName = fileName.removePrefix("\"")
        fileName = fileName.removeSuffix("\"")
        fileName = fileName.removePrefix("'")
        fileName = fileName.removeSuffix("'")
        return fileName
    }

    /**
     * Cancelling makes OkHttp fail the call, so the caller then receives "abort" from onFailure.
     */
    fun cancel(taskId: String) {
        val call = requests[taskId]
        call?.cancel()
        requests.remove(taskId)
    }

    /**
     * Downloads started without a taskId can only be stopped here, since their random keys are
     * never returned.
     */
    fun cancelAll() {
        for (call in requests.values) {
            call.cancel()
        }
        requests.clear()
    }

    /**
     * Compares canonical paths so "..", "." and symlinks cannot escape; the separator suffix keeps
     * "/data/usr2/f" from matching base "/data/usr".
     */
    private fun isInsideDir(dir: String, file: File): Boolean {
        val base = File(dir).canonicalFile
        val target = file.canonicalFile
        return target.path.startsWith(base.path + File.separator)
    }

    private fun getTempDirProvider() = tempDirProviderLazy.value

    private fun getUsrDirProvider() = usrDirProviderLazy.value

    companion object {
        private const val TAG = "DownloadModuleHandler"
    }
}
