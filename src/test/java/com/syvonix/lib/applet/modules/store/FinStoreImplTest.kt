/*
 * Exercises FinStoreImpl's offline installs of applets and frameworks from zip files built during
 * the test, and its update check against a local StoreStandIn HTTP server. An applet package is an
 * outer zip holding miniprogram.json and miniprogram.zip, which in turn holds password-encrypted
 * app or subpackage zips. Every outcome reaches the shared FinCallback, which turns it into a
 * string such as "ok:" or "13016:…" and queues it, so tests read outcomes in order. Installed
 * files are checked under StorageUtil's source and archive folders, and the saved applet record
 * through StoreManager.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Intent
import com.example.app_stock.ExampleHostRun
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.data.store.StoreManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.HashUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.store.standin.StoreStandIn
import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FinStoreImplTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The fourth argument "s1" is the same store id the StorageUtil path lookups below pass.
     */
    private val config = FinStoreConfig("key", "secret", "http://127.0.0.1:1", "s1")
    private val store = FinStoreImpl(app, config, "user")
    private val tmp = File(app.cacheDir, "t").apply { mkdirs() }
    /**
     * A blocking queue because outcomes may arrive on another thread; polling waits for them.
     */
    private val results = LinkedBlockingQueue<String>()
    private val callback = object : FinCallback<String> {
        // Successes are queued as "ok:<result>", so an empty result reads "ok:"; errors are queued
        // as "<code>:<error>".
        override fun onSuccess(result: String) { results.add("ok:$result") }
        override fun onError(code: Int, error: String?) { results.add("$code:$error") }
        override fun onProgress(status: Int, info: String?) {}
    }
    /**
     * Inner app and subpackage zips are encrypted with this password; the successful installs show
     * the store opens them with it.
     */
    private val password = HashUtil.hash("miniprogramrelease")

    /**
     * Writes the zip into tmp under name, replacing any earlier file of that name, so callers read
     * the bytes at once before a later call with the same name overwrites it.
     */
    private fun zip(name: String, vararg entries: Pair<String, ByteArray>, password: String? = null) =
        File(tmp, name).also { f ->
            ZipOutputStream(f.outputStream(), password?.toCharArray()).use { out ->
                entries.forEach { (n, bytes) ->
                    out.putNextEntry(ZipParameters().apply {
                        fileNameInZip = n
                        // Only a password turns on encryption; without one entries are written
                        // unencrypted.
                        if (password != null) { isEncryptFiles = true; encryptionMethod = EncryptionMethod.ZIP_STANDARD }
                    })
                    out.write(bytes)
                    out.closeEntry()
                }
            }
        }

    /**
     * Waits at most ten seconds and gives null when no outcome arrived.
     */
    private fun result() = results.poll(10, TimeUnit.SECONDS)
    /**
     * The folder an install of applet a1 with framework version "2.0" unpacks into.
     */
    private fun source() = StorageUtil.getMiniAppSourceDir(app, "s1", "2.0", "release", "a1")

    /**
     * Packs inner entries into miniprogram.zip, wraps it with the json into <appId>.zip, installs
     * with framework version "2.0" and returns the first queued outcome.
     */
    private fun install(json: String?, vararg inner: Pair<String, ByteArray>, appId: String = "a1"): String? {
        val mini = zip("miniprogram.zip", *inner)
        val entries = listOfNotNull(json?.let { "miniprogram.json" to it.toByteArray() }, "miniprogram.zip" to mini.readBytes())
        store.installApplet(zip("$appId.zip", *entries.toTypedArray()).path, callback, "2.0")
        return result()
    }

    @Test
    fun installsFullPackageAndSubpackages() {
        val appZip = zip("app.zip", "index.html" to "<h1>home</h1>".toByteArray(), password = password)
        // The json's hashcode "h" is kept on the saved record, checked below.
        assertEquals("ok:", install("""{"data":{"appId":"a1","version":"1","fileMd5":"m"},"hashcode":"h"}""", "app.zip" to appZip.readBytes()))
        assertEquals("<h1>home</h1>", File(source(), "index.html").readText())
        val saved = StoreManager.getInstance(app).getApplet("a1")!!
        // frameworkVersion comes from installApplet's argument, hashcode from the json.
        assertEquals("2.0 h", "${saved.frameworkVersion} ${saved.hashcode}")
        // The saved record's path names a file that exists after the install.
        assertTrue(File(saved.path!!).isFile)

        // Each subpackage zip holds its page under its own root, e.g. p1/page.js containing "p1".
        val subs = listOf("p1", "p2").map { it to zip("$it.zip", "$it/page.js" to it.toByteArray(), password = password).readBytes() }
        val json = """{"data":{"appId":"a1","version":"2","packages":[{"name":"p1","root":"p1","filename":"p1.zip"},{"name":"p2","root":"p2","filename":"p2.zip"}]}}"""
        assertEquals("ok:", install(json, *subs.map { (n, b) -> "$n.zip" to b }.toTypedArray()))
        // No second outcome within 300 ms: two subpackages still give one callback.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS))
        for (p in listOf("p1", "p2")) {
            assertEquals(p, File(source(), "$p/page.js").readText())
            // Each unpacked subpackage also gets a __subPackageConfig.json naming its root, and an
            // appservice.app.js.
            assertTrue(File(source(), "$p/__subPackageConfig.json").readText().contains("\"root\":\"$p\""))
            assertTrue(File(source(), "$p/appservice.app.js").isFile)
        }
        // The record saved by the second install lists both packages.
        assertEquals(2, StoreManager.getInstance(app).getApplet("a1")!!.packages!!.size)
    }

    @Test
    fun appletsOnOneFrameworkOpenTheirOwnPagesAndDomains() {
        // Lays out a data folder in the shape StoreStandIn reads from.
        val data = File(tmp, "data").apply { File(this, "applets").mkdirs() }
        // Maps SDK key "key" to its store secret and the digest used for signs.
        File(data, "stores.json").writeText("""{"key":{"secret":"secret","cryptType":"MD5"}}""")
        val standIn = StoreStandIn(data)
        // Points the SDK's global store list at the server's address instead of the local config.
        FinAppEnv.finAppConfig.finStoreConfigs = listOf(FinStoreConfig("key", "secret", standIn.start(), "s1"))
        // Each applet id maps to its entry page and the single domain it declares.
        val applets = mapOf("a" to ("pages/harbour/start.html" to "api.tides.test"), "b" to ("lights.html" to "lights.harbour.test"))
        try {
            for ((id, applet) in applets) {
                val (entry, domain) = applet
                // The version list StoreStandIn answers for this applet's info routes: one
                // version, sequence 1, framework "2.0".
                File(data, "applets/$id.json").writeText("""[{"appId":"$id","name":"$id","icon":"none.png","version":"1","sequence":1,"frameworkVersion":"2.0"}]""")
                // app-config.json sets the entry page and domains, and the entry file holds the
                // applet's id.
                val appZip = zip("app.zip", "app-config.json" to """{"entryPagePath":"$entry","domains":["$domain"]}""".toByteArray(),
                    entry to id.toByteArray(), password = password)
                assertEquals("ok:", install("""{"data":{"appId":"$id","version":"1"}}""", "app.zip" to appZip.readBytes(), appId = id))
            }
            // Opened after both installs, each shows its own page and knows only its own domain.
            for ((id, applet) in applets) {
                val intent = Intent(app, FinAppHomeActivity::class.java).putExtra(FinAppHomeActivity.EXTRA_APP_ID, id)
                val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
                // The top page appears only after the activity has loaded the applet, so the test
                // waits for it.
                val page = ExampleHostRun.await { activity.finAppletContainer.getPageManager()?.getTopPage() }
                val url = shadowOf(page.pageCore.pageWebView.innerView).lastLoadedUrl
                // E.g. applet a's page URL ends with /release/a/pages/harbour/start.html.
                assertTrue(url, url.endsWith("/release/$id/${applet.first}"))
                // isStrongVerify holds only for the applet's own domain: for applet a the expected
                // list is [true, false], built from comparing each key with a.
                assertEquals(applets.keys.map { it == id }, applets.values.map { activity.appContext.isStrongVerify(it.second) })
            }
        } finally {
            // Stops the server even when an assertion fails, so no server is left running.
            standIn.stop()
        }
    }

    @Test
    fun preloadsFrameworkOnlyWhenNewer() {
        // Each call rewrites fw.zip and framework.zip: framework.json carries the version and
        // sequence 3, and fw.js holds the version text.
        fun pkg(version: String) = zip("fw.zip", "framework.json" to """{"data":{"version":"$version","sequence":3}}""".toByteArray(),
            "framework.zip" to zip("framework.zip", "fw.js" to version.toByteArray()).readBytes()).path
        val installed = File(StorageUtil.getFrameworkDir(app, "s1"), "fw.js")
        // 1.9.0 first, then 1.10.0, which is newer although it sorts lower as plain text.
        store.preloadFramework(pkg("1.9.0"), callback)
        assertEquals("ok:1.9.0", result())
        // The newer version is unpacked and its archive kept as framework-1.10.0-3.zip, combining
        // version and sequence.
        store.preloadFramework(pkg("1.10.0"), callback)
        assertEquals("ok:1.10.0", result())
        assertEquals("1.10.0", installed.readText())
        assertTrue(File(StorageUtil.getFrameworkArchivesPath(app, "s1"), "framework-1.10.0-3.zip").isFile)
        installed.delete()
        // After fw.js is deleted, preloading the same 1.10.0 again still reports success.
        store.preloadFramework(pkg("1.10.0"), callback)
        assertEquals("ok:1.10.0", result())
        // Nothing is unpacked for an equal version, so the deleted file stays missing.
        assertFalse(installed.exists())
    }

    @Test
    fun updateCheckDownloadsSubpackages() {
        val data = File(tmp, "data/subpackages/a1").apply { mkdirs() }
        File(data, "p1.zip").writeText("sub")
        // The server's data root is the folder two levels above, which contains subpackages/.
        val standIn = StoreStandIn(data.parentFile!!.parentFile!!)
        try {
            // The install below goes through the local store; this second instance talks to the
            // server for the update check.
            val remote = FinStoreImpl(app, FinStoreConfig("key", "secret", standIn.start(), "s1"), "user")
            val sub = zip("p1.zip", "p1/page.js" to "p1".toByteArray(), password = password)
            val json = """{"data":{"appId":"a1","version":"1","fileMd5":"m","packages":[{"name":"p1","root":"p1","filename":"p1.zip"}]}}"""
            assertEquals("ok:", install(json, "p1.zip" to sub.readBytes()))
            // The installed applet's archive folder, where the check downloads its subpackages again.
            val file = File(StorageUtil.getMiniAppArchivePath(app, "s1", "release", "a1", "1", "m"), "p1.zip").apply { assertTrue(delete()) }
            // The check runs in the background.
            remote.intervalCheckForUpdates("a1")
            // Polls every 100 ms, about ten seconds at most, until the file holds the served text.
            for (i in 0 until 100) if (!file.isFile || file.readText() != "sub") Thread.sleep(100)
            assertEquals("sub", file.readText())
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun reportsBrokenPackages() {
        // One error text serves for a bad outer zip, a missing or malformed json and a broken
        // subpackage.
        val unzipFailed = "13016:Failed to unzip the offline applet package"
        File(tmp, "bad.zip").writeText("not a zip")
        // Called without a framework version argument.
        store.installApplet(File(tmp, "bad.zip").path, callback)
        assertEquals(unzipFailed, result())
        // A failed unzip leaves no folder behind for the package name.
        assertFalse(File(app.cacheDir, "offline/release/bad").exists())
        // Without miniprogram.json the install also reports the unzip failure.
        assertEquals(unzipFailed, install(null))
        // Malformed json gives the same code rather than a parse error.
        assertEquals(unzipFailed, install("{not json"))
        assertFalse(File(app.cacheDir, "offline/release/a1").exists())
        // A subpackage that doesn't unzip fails the install once, and the applet is not saved.
        val p1 = zip("p1.zip", "p1/page.js" to "p1".toByteArray(), password = password).readBytes()
        val json = """{"data":{"appId":"a1","version":"1","packages":[{"name":"p1","root":"p1","filename":"p1.zip"},{"name":"p2","root":"p2","filename":"p2.zip"}]}}"""
        // p1 is valid and p2 is not a zip.
        assertEquals(unzipFailed, install(json, "p1.zip" to p1, "p2.zip" to "broken".toByteArray()))
        assertNull(results.poll(300, TimeUnit.MILLISECONDS))
        assertNull(StoreManager.getInstance(app).getApplet("a1"))

        // framework.json that does not parse gives 9000, not an unzip code.
        store.preloadFramework(zip("f1.zip", "framework.json" to "[".toByteArray()).path, callback)
        assertEquals("9000:Unknown error", result())
        // Valid json but a framework.zip that is not a zip gives 13013.
        store.preloadFramework(zip("f2.zip", "framework.json" to """{"data":{"version":"1"}}""".toByteArray(),
            "framework.zip" to "broken".toByteArray()).path, callback)
        assertEquals("13013:Failed to unzip the offline framework package", result())
    }
}
