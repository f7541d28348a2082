package com.syvonix.lib.applet.modules.store

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.data.store.StoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.engine.framework.FrameworkManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.net.api.storeHttpClient
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref

/**
 * One applet store on this device: installs offline applet and framework packages into its
 * folders, keeps the applets in [StoreManager] and fetches their subpackages from the store.
 * Callbacks come on a background thread.
 */
class FinStoreImpl(
    private val context: Context,
    private val storeConfig: FinStoreConfig = FinAppEnv.finAppConfig.finStoreConfigs.first(),
    private val userId: String = FinAppEnv.finAppConfig.userId
) {
    private val frameworkManager = FrameworkManager(context)

    class UserContext(private val userId: String) {
        fun userId() = userId
    }

    /** Names and places applet archives. */
    object AppletArchiveManager {
        fun archivePath(dir: String, fileName: String): String = File(dir, fileName).absolutePath

        /**
         * For example, "release" gives "release.zip".
         */
        fun archiveFileName(appType: String) = "$appType.zip"
    }

    fun context() = context

    fun storeConfig() = storeConfig

    fun userContext() = UserContext(userId)

    fun appletArchiveManager() = AppletArchiveManager

    fun frameworkManager() = frameworkManager

    fun saveApplet(applet: FinApplet) = storeManager().saveApplet(applet)

    /**
     * This assumes the application context is an Application, as it is in a normal app.
     */
    private fun storeManager() = StoreManager.getInstance(context.applicationContext as Application)

    /**
     * Installs the offline applet package [zip] (a file path or an asset name; it holds
     * miniprogram.json and miniprogram.zip); [callback] hears onSuccess("") once the applet is
     * saved and its files stand in the source folder of [frameworkVersion] and [appType].
     */
    fun installApplet(
        zip: String,
        callback: FinCallback<String>,
        frameworkVersion: String = "",
        appId: String = File(zip).nameWithoutExtension,
        appType: String = "release"
    ) {
        // The default appId is the zip's name: "/sdcard/demo.zip" unzips into
        // cacheDir/offline/release/demo. The system may clear this cache folder.
        val unzipRoot = File(context.cacheDir, "offline/$appType/$appId").absolutePath
        // packageFile runs first, on the caller's thread, so an asset name works; it may copy the
        // whole asset before the unzip starts.
        ZipUtils.unzip(packageFile(zip), unzipRoot,
            callback = AppletPackageCallback(this, unzipRoot, appId, frameworkVersion, appType, context, callback))
    }

    /**
     * Installs the offline framework package [zip] (a file path or an asset name; it holds
     * framework.json and framework.zip) unless that version is installed already; [callback]
     * hears onSuccess(version) either way.
     */
    fun preloadFramework(zip: String, callback: FinCallback<String>) {
        // All framework packages unzip into this one folder.
        val frameworkDir = File(context.cacheDir, "offline/framework").absolutePath
        ZipUtils.unzip(packageFile(zip), frameworkDir, callback = FrameworkPreloadCallback(this, frameworkDir, callback, context))
    }

    /**
     * Downloads each subpackage of the saved applet [appId] from the store into the applet's
     * archive folder; the outcomes are logged.
     */
    fun intervalCheckForUpdates(appId: String) {
        // An appId with no saved applet does nothing.
        val applet = storeManager().getApplet(appId) ?: return
        // One shared ref, so every subpackage callback sees the same applet element.
        val ref = Ref.ObjectRef<FinApplet>().apply { element = applet }
        applet.packages?.forEach {
            downloadSubpackage(applet, it, SubpackageDownloadCallback(it, this, ref, applet, it.name ?: it.filename))
        }
    }

    private fun downloadSubpackage(applet: FinApplet, pack: Package, callback: FinSimpleCallback<File>) {
        // The folder is keyed by store, type, id, version and md5, so a new version writes to a
        // new place.
        val file = File(StorageUtil.getMiniAppArchivePath(context, storeConfig.storeName, applet.appType, applet.id, applet.version, applet.fileMd5), pack.filename)
        val url = HttpUrl.get(storeConfig.apiServer).resolve("subpackages/${applet.id}/${pack.filename}")!!
        storeHttpClient.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
            // -1 means the request failed with no HTTP status.
            override fun onFailure(call: Call, e: IOException) = callback.onError(-1, e.toString())

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // On an HTTP error, nothing is written and the callback gets the status code
                    // and message.
                    if (!it.isSuccessful) return callback.onError(it.code(), it.message())
                    file.parentFile!!.mkdirs()
                    // The whole body replaces any file already there.
                    file.outputStream().use { out -> it.body()!!.byteStream().copyTo(out) }
                }
                // Called after the response is closed, so the file is complete.
                callback.onSuccess(file)
            }
        })
    }

    /** An existing file path as it is; otherwise an asset, copied out into the cache. */
    private fun packageFile(zip: String): String = if (File(zip).isFile) zip else
        File(context.cacheDir, zip).also { f -> context.assets.open(zip).use { f.outputStream().use(it::copyTo) } }.path
}
