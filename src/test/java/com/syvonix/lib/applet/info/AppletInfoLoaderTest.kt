/*
 * Runs AppletInfoLoader against HTTP servers on the loopback address. One is the store started
 * before each test; the other is a server built inside answersWithoutDataOrWithAnotherUuid whose
 * answers lack data or carry another uuid. load calls the synchronous loadAppletInfo and returns
 * its data or its error. fetch and requestAppletInfo report through success and failure callbacks
 * into a queue, which poll drains while idling the main looper. Every result is either a FinApplet
 * or an ApiError, and the tests compare sequences, error codes and HTTP statuses.
 */
package com.syvonix.lib.applet.info

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.ILocalInterfaceAppletHandler
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.store.standin.StoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class AppletInfoLoaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = StoreStandIn()
    private lateinit var server: String
    private val appConfig = FinAppConfig(userId = "u1")

    @Before
    fun start() {
        server = store.start()
    }

    @After
    fun stop() = store.stop()

    /**
     * encrypt sets encryptServerData on the store config, and api points the loader at a server
     * other than the store.
     */
    private fun loader(encrypt: Boolean = false, api: String = server) =
        AppletInfoLoader(app, appConfig, FinStoreConfig("example-sdk-key", SECRET, api, encryptServerData = encrypt))

    /**
     * Returns whichever of data and error was set, and throws a NullPointerException if neither
     * was.
     */
    private fun load(l: AppletInfoLoader, type: String, seq: Int?, gray: List<GrayAppletVersionConfig>? = null, id: String = ID, proxy: Boolean = false) =
        l.loadAppletInfo(proxy, id, type, seq, null, gray, null, null).let { it.data ?: it.error!! }

    private fun fetch(l: AppletInfoLoader, type: String, seq: Int?, applet: FinApplet? = null, gray: List<GrayAppletVersionConfig>? = null): Any {
        val q = LinkedBlockingQueue<Any>()
        l.fetchAppletInfo(false, ID, type, seq, applet, gray, null, null, { q.add(it) }, { q.add(it) })
        return poll(q)
    }

    /**
     * Runs up to 100 rounds of idling the main looper and then waiting 100 ms, about 10 seconds in
     * all, before failing. Idling first lets callbacks posted to the main thread deliver their
     * result.
     */
    private fun poll(q: LinkedBlockingQueue<Any>): Any {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            q.poll(100, TimeUnit.MILLISECONDS)?.let { return it }
        }
        error("no answer")
    }

    private fun seq(r: Any) = (r as FinApplet).sequence
    private fun code(r: Any) = (r as ApiError).errcode

    @Test
    fun loadsTheExampleAppletFromTheStore() {
        val applet = load(loader(), "release", 0) as FinApplet
        assertEquals("Example Stock Applet", applet.appTitle)
        // The avatar comes back as an absolute URL under the store's base address.
        assertEquals("$server/avatars/example_applet.png", applet.appAvatar)
        // Asked again with its hashcode, the store sends no data and the same applet comes back.
        assertSame(applet, fetch(loader(), "release", 0, applet))
        // The stored hashcode is expected to be 32 characters long.
        assertEquals(32, applet.hashcode!!.length)
    }

    @Test
    fun routesPlainAndEncrypted() {
        val gray = listOf(GrayAppletVersionConfig("userId", "gray-tester"))
        for (l in listOf(loader(), loader(encrypt = true))) {
            // Plain and encrypted loaders must give the same sequences. Review asked for 2 gives
            // 2, review with no sequence gives 1, and release with the gray rule gives 2.
            assertEquals(2, seq(load(l, "review", 2)))
            assertEquals(1, seq(load(l, "review", null)))
            assertEquals(2, seq(load(l, "release", 0, gray)))
            assertEquals(1, seq(fetch(l, "review", 1)))
            assertEquals(2, seq(fetch(l, "release", 0, gray = gray)))
            val q = LinkedBlockingQueue<Any>()
            // requestAppletInfo with a qr-sign value answers through the same pair of callbacks.
            l.requestAppletInfo(ID, null, "release", "qr-sign", null, { q.add(it) }, { q.add(it) })
            assertEquals(1, seq(poll(q)))
        }
    }

    @Test
    fun storeErrors() {
        val text = app.getString(com.syvonix.lib.applet.R.string.fin_applet_error_code_get_applet_info_failed)
        // An unknown trial applet fails with the localized failure text for getting applet info.
        assertEquals(text, (load(loader(), "trial", 0, id = "unknown_trial") as ApiError).error)
        val unknown = load(loader(), "release", 0, id = "unknown_release") as ApiError
        // An unknown release applet maps to errcode 12003 with HTTP status 404.
        assertEquals(12003 to 404, unknown.errcode to unknown.httpStatusCode)
        // Events reach the store asynchronously, so the test idles and sleeps for up to about 5
        // seconds while none has arrived.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (store.events.isEmpty()) Thread.sleep(100)
        }
        // Only the unknown release lookup is reported; the unknown trial one is not.
        assertEquals(listOf("unknown_release"), store.events.map { it["appletId"].asString })
        store.stop()
        // With the store stopped, both load and fetch fail with 12003.
        assertEquals(12003, code(load(loader(), "release", 0)))
        assertEquals(12003, code(fetch(loader(), "release", 0)))
    }

    @Test
    fun answersWithoutDataOrWithAnotherUuid() {
        val other = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Version paths get data with only appId, and the encrypted gray path gets an encrypted
        // body carrying uuid other. The encrypted info path gets a value that can't be decrypted,
        // and every other path gets no data. Each answer carries hashcode h.
        other.createContext("/") { ex ->
            val data = if ("/version/" in ex.requestURI.path) """"data":{"appId":"$ID"},""" else if (ex.requestURI.path.endsWith("encrypted/applet/gray")) {
                val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
                // The AES key is the 16-byte MD5 digest of SECRET, the same secret given to the
                // loaders here.
                val key = MessageDigest.getInstance("MD5").digest(SECRET.toByteArray())
                c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
                val enc = ByteArray(16) + c.doFinal("""{"uuid":"other","data":{"appId":"$ID"}}""".toByteArray())
                """"data":{"encryptedData":"${Base64.getEncoder().encodeToString(enc)}"},"""
            } else if (ex.requestURI.path.endsWith("encrypted/applet/info")) """"data":{"encryptedData":"broken"},""" else ""
            val body = "{$data\"hashcode\":\"h\"}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        other.start()
        val api = "http://127.0.0.1:${other.address.port}"
        // With encryption, release at sequence 0 receives the gray answer with the other uuid and
        // fails with 12006, through load and fetch alike.
        assertEquals(12006, code(load(loader(true, api = api), "release", 0)))
        assertEquals(12006, code(fetch(loader(true, api = api), "release", 0)))
        // Without encryption the answer has no data and fails with 12003; encrypted review at
        // sequence 1 fails the same way.
        assertEquals(12003, code(fetch(loader(api = api), "release", 0)))
        assertEquals(12003, code(fetch(loader(true, api = api), "review", 1)))
        // An answer that can't be decrypted fails the call.
        val q = LinkedBlockingQueue<Any>()
        loader(true, api = api).requestAppletInfo(ID, null, "release", "qr-sign", null, { q.add(it) }, { q.add(it) })
        assertEquals(12003, code(poll(q)))
        // An applet whose answer has sequence 0 takes the one asked for.
        assertEquals(3, seq(load(loader(api = api), "review", 3)))
        other.stop(0)
    }

    @Test
    fun localInterfaceHandler() {
        // A proxy request with no local interface handler configured fails with 13021.
        assertEquals(13021, code(load(loader(), "release", 0, proxy = true)))
        // The handler is named by class, so the loader creates Handler itself for proxy requests.
        appConfig.localInterfaceAppletHandlerClass = Handler::class.java.name
        val applet = load(loader(), "release", 0, id = "local_app", proxy = true) as FinApplet
        // The local applet keeps its id and is marked as coming from the local interface.
        assertEquals("local_app" to IFinAppletRequest.Type.LOCAL_INTERFACE.name, applet.id to applet.fromType)
        val err = load(loader(), "release", 0, proxy = true) as ApiError
        // The handler's error code 418 comes back as both the errcode and the HTTP status.
        assertEquals(418 to 418, err.errcode to err.httpStatusCode)
    }

    /**
     * Answers local_app with its info and any other app id with error 418 and no message.
     */
    class Handler : ILocalInterfaceAppletHandler {
        override fun getAppletInfo(context: Context, request: IFinAppletRequest, callback: FinCallback<FetchAppletInfo>) =
            if (request.appId == "local_app") callback.onSuccess(FetchAppletInfo("local_app")) else callback.onError(418, null)
    }

    companion object {
        const val ID = "example_applet"
        const val SECRET = "example-sdk-secret"
    }
}
