/*
 * Drives the download, request and upload APIs the way the applet does. Each test opens the
 * example host's applet screen and hands an event to the page's onInvoke with a callback id. It
 * then runs the main looper while noting each new script the page's web view evaluates. The
 * callback's script carries the result, which arg parses, and subscribeHandler scripts carry the
 * task events. A loopback HttpServer, started once per class, echoes what it receives, so the
 * assertions see what went out.
 */
package com.syvonix.lib.applet.api.download

import android.os.Looper
import com.example.app_stock.ExampleHostRun
import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/** The network APIs as the applet calls them through its page, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class NetworkApisTest : ExampleHostRun() {
    private lateinit var activity: FinAppHomeActivity
    private lateinit var page: PageCore
    /**
     * Holds each distinct script the web view evaluated, in order. Only the last evaluated script
     * is read at each looper step.
     */
    private val scripts = mutableListOf<String>()

    @Before
    fun openApplet() {
        activity = openScreen()
        page = activity.finAppletContainer.getPageManager()!!.getTopPage()!!.pageCore
    }

    /** Runs the main looper, noting what the page's script is told, until [get] gives a value. */
    private fun <T> until(get: () -> T?): T {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            if (::page.isInitialized) shadowOf(page.pageWebView.innerView).lastEvaluatedJavascript
                ?.let { if (scripts.lastOrNull() != it) scripts += it }
            get()?.let { return it }
            // The looper runs one task at a time, so each script is seen before the next one
            // replaces it. When the looper is idle, answers may still come from other threads, so
            // the loop waits briefly instead.
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
        throw AssertionError("timed out; page got $scripts")
    }

    /**
     * A result script holds the callback id, then `", `, then a JSON string literal whose text is
     * the result object. JSONTokener unquotes that literal and JSONObject parses it.
     */
    private fun arg(script: String) = JSONObject(JSONTokener(script.substringAfter("\", ")).nextValue() as String)

    /** The applet's call of [event] through the page bridge; the result its callback gets. */
    private fun call(event: String, params: String): JSONObject {
        // The id grows with the noted scripts, so the search below finds this call's answer rather
        // than an earlier call's.
        val id = "cb${scripts.size}"
        page.onInvoke(event, params, id)
        return arg(until { scripts.lastOrNull { it.contains("(\"$id\"") } })
    }

    /**
     * True when some noted subscribeHandler call for the given name carried this task id.
     */
    private fun event(name: String, taskId: String) =
        scripts.any { it.contains("subscribeHandler(\"$name\"") && arg(it).optString("taskId") == taskId }

    private fun local(finFile: String) = File(AbsAppletDirProvider.convertFinFilePath(activity, activity.mAppConfig, finFile))

    @Test
    fun downloadFileSavesInTheTempOrUsrFolder() {
        // Without a filePath, the file lands in tmp under a numbered name. Its text is the
        // server's echo, "GET null ", because no Cookie header went out.
        val r = call("downloadFile", """{"url":"$base/f","taskId":"t1"}""")
        assertEquals(200, r.getInt("statusCode"))
        val path = r.getString("tempFilePath")
        assertTrue(path, path.matches(Regex("finfile://tmp_\\d+\\.txt")))
        assertEquals("GET null ", local(path).readText())
        assertTrue(event("onTaskHeadersReceived", "t1") && event("onTaskProgressUpdate", "t1"))

        // With a filePath under usr, the answer names that path and the file is found there.
        val usr = call("downloadFile", """{"url":"$base/f","filePath":"finfile://usr/a.txt"}""")
        assertEquals("finfile://usr/a.txt", usr.getString("filePath"))
        assertEquals("GET null ", local("finfile://usr/a.txt").readText())
    }

    @Test
    fun requestPostsAndGetsEveryCookie() {
        // The server echoes the method, the Cookie header and the body, and it sets two cookies,
        // which come back as a list.
        val r = call("request", """{"url":"$base/r","method":"POST","data":"{\"k\":1}","header":{"Cookie":"c=3"},"taskId":"q"}""")
        assertEquals(200, r.getInt("statusCode"))
        assertEquals("POST c=3 {\"k\":1}", r.getString("data"))
        assertEquals("[\"a=1\",\"b=2\"]", r.getJSONArray("cookies").toString())
        assertEquals("text/plain", r.getJSONObject("header").getString("Content-type"))
        assertTrue(event("onTaskHeadersReceived", "q"))
        // The applet's content type goes out whatever the case of its key.
        assertEquals("text/plain", call("request", """{"url":"$base/ct","method":"POST","data":"a","header":{"Content-Type":"text/plain"}}""").getString("data"))
    }

    @Test
    fun requestGetHeadAndBuffers() {
        fun data(params: String) = call("request", """{"url":"$base/r",$params}""").getString("data")
        assertEquals("GET null ", data(""""taskId":"g""""))
        // arraybuffer gives the bytes of "GET null " as numbers: 71 69 84 is "GET" and 32 is a
        // space.
        assertEquals("[71, 69, 84, 32, 110, 117, 108, 108, 32]", data(""""responseType":"arraybuffer""""))
        // A native buffer given as base64 becomes the raw PUT body, which the server echoes after
        // the prefix.
        assertEquals("PUT null \u0001\u0002\u0003", data(""""method":"PUT","__nativeBuffers__":[{"key":"data","base64":"AQID"}]"""))
        // HEAD gets no body, so data is empty.
        assertEquals("", data(""""method":"HEAD""""))
    }

    @Test
    fun uploadFileSendsTheFileAndForm() {
        local("finfile://up.txt").writeText("hello")
        val r = call("uploadFile", """{"url":"$base/u","filePath":"finfile://up.txt","name":"file",
            "formData":{"k":"v"},"header":{"Cookie":"c=3"},"taskId":"u1"}""")
        assertEquals(200, r.getInt("statusCode"))
        val data = r.getString("data")
        // The multipart body holds the form field k and a file part named after up.txt with its
        // content.
        assertTrue(data, data.startsWith("POST c=3 ") && "name=\"k\"" in data && "filename=\"up.txt\"" in data && "hello" in data)
        assertTrue(event("onTaskProgressUpdate", "u1") && event("onTaskHeadersReceived", "u1"))
        // A plain relative path is read from the applet's source, so its index.html is sent.
        val source = call("uploadFile", """{"url":"$base/u","filePath":"index.html","name":"f"}""").getString("data")
        assertTrue(source, "filename=\"index.html\"" in source && "Example Stock Applet home" in source)
    }

    @Test
    fun failuresReachTheApplet() {
        fun err(event: String, params: String) = call(event, params).getString("errMsg")
        // An empty url fails with no detail.
        assertEquals("downloadFile:fail", err("downloadFile", """{"url":""}"""))
        // A download target outside usr is refused with permission denied.
        assertEquals("downloadFile:fail permission denied, open finfile://a", err("downloadFile", """{"url":"$base/f","filePath":"finfile://a"}"""))
        // A usr path that climbs out with ".." fails as well.
        assertEquals("downloadFile:fail", err("downloadFile", """{"url":"$base/f","filePath":"finfile://usr/../../a"}"""))
        assertEquals("downloadFile:fail Not a web url(ftp://h/a)", err("downloadFile", """{"url":"ftp://h/a"}"""))
        // /slow answers after 1.5 s, which is past the 200 ms timeout.
        assertEquals("request:fail time out", err("request", """{"url":"$base/slow","timeout":200}"""))
        // An upload without a name fails.
        assertEquals("uploadFile:fail", err("uploadFile", """{"url":"$base/u","filePath":"finfile://up.txt"}"""))
        // A missing file fails before anything is sent, and the next calls get their own answers.
        val missing = err("uploadFile", """{"url":"$base/u","filePath":"finfile://usr/none.txt","name":"f"}""")
        // The message carries the file's absolute path and the system's error text.
        assertTrue(missing, missing.startsWith("uploadFile:fail /") && missing.endsWith("none.txt (No such file or directory)"))
        // Files outside the applet's own folders are not sent, by absolute path or by "..".
        val secret = File(activity.filesDir, "secret.txt").apply { writeText("s") }
        for (path in listOf("file:${secret.path}", "../../../../../../secret.txt"))
            assertEquals("uploadFile:fail permission denied, open $path", err("uploadFile", """{"url":"$base/u","filePath":"$path","name":"f"}"""))
        // A body cut off while it is read fails the call.
        local("finfile://up.txt").writeText("hello")
        for (event in listOf("request", "uploadFile"))
            // Both request and upload fail when the body from /cut ends early.
            assertEquals("$event:fail unexpected end of stream", err(event, """{"url":"$base/cut","filePath":"finfile://up.txt","name":"f"}"""))
        // After the cut bodies, plain calls still get whole answers.
        for (method in listOf("GET", "PUT")) assertEquals("$method null ", call("request", """{"url":"$base/r","method":"$method"}""").getString("data"))
        // When only another domain is allowed, the server's host and port fail both APIs.
        activity.mAppConfig.apply { downloadFileDomains = listOf("other.example"); requestDomains = downloadFileDomains }
        assertEquals("downloadFile:fail url not in domain list: 127.0.0.1:${server.address.port}", err("downloadFile", """{"url":"$base/f"}"""))
        assertTrue(err("request", """{"url":"$base/f"}""").startsWith("request:fail url not in domain list"))
    }

    @Test
    fun cancelledTasksAbort() {
        local("finfile://up.txt").writeText("hello")
        // Each task starts on /slow under callback id "task" and task id "k", then is aborted
        // through its matching abort API.
        for ((event, abort) in listOf("downloadFile" to "abortDownloadTask", "request" to "abortRequestTask", "uploadFile" to "abortUploadTask")) {
            val params = JSONObject().put("url", "$base/slow").put("taskId", "k").put("name", "f")
            if (event == "uploadFile") params.put("filePath", "finfile://up.txt")
            page.onInvoke(event, params.toString(), "task")
            assertEquals("$abort:ok", call(abort, """{"taskId":"k"}""").getString("errMsg"))
            // The started call then fails with abort through its own callback.
            assertEquals("$event:fail abort", arg(until { scripts.lastOrNull { it.contains("(\"task\"") } }).getString("errMsg"))
            // The list is cleared so that the next round's search for "task" cannot hit this
            // round's answer.
            scripts.clear()
        }
    }

    companion object {
        /**
         * Port 0 takes a free port on the loopback address, and base reads that port back.
         */
        private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        private val base get() = "http://127.0.0.1:${server.address.port}"

        /** Answers "METHOD cookie body" as text, with two cookies; /slow after 1.5 s, /cut short of its length, /ct the content type. */
        @BeforeClass
        @JvmStatic
        fun startServers() {
            // A pooled thread per exchange keeps /slow's sleep from holding up other requests.
            server.executor = Executors.newCachedThreadPool()
            server.createContext("/") { ex ->
                val path = ex.requestURI.path
                // /ct answers with the request's Content-Type alone. Every other path answers with
                // the method, the Cookie header (null when absent) and the body.
                val out = if (path == "/ct") ex.requestHeaders.getFirst("Content-Type").toByteArray()
                    else "${ex.requestMethod} ${ex.requestHeaders.getFirst("Cookie")} ".toByteArray() + ex.requestBody.readBytes()
                if (path == "/slow") Thread.sleep(1500)
                ex.responseHeaders.add("Content-Type", "text/plain")
                ex.responseHeaders.add("Set-Cookie", "a=1")
                ex.responseHeaders.add("Set-Cookie", "b=2")
                // /cut declares 10 bytes more than it writes, e.g. 19 for the 9 bytes of "GET null
                // ", so the client's read ends early.
                ex.sendResponseHeaders(200, out.size + if (path == "/cut") 10L else 0L)
                ex.responseBody.use { it.write(out) }
            }
            server.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServers() {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0)
        }
    }
}
