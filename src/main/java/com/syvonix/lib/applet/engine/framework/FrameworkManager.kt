package com.syvonix.lib.applet.engine.framework

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File

/**
 * The applet framework installed for each store: its archives, its folder and its version.
 */
class FrameworkManager(private val context: Context) {

    interface UnzipListener {
        fun onFailure()

        fun onSuccess()
    }

    /**
     * The version file sits beside the framework folder, not in it, so deleting the folder leaves
     * it.
     */
    private fun versionFile(storeConfig: FinStoreConfig) =
        File(StorageUtil.getFrameworkDir(context, storeConfig.storeName).parentFile, "version")

    /**
     * Tells [callback] whether [version] must be installed: when [force] is set, no framework is
     * installed, or [version] is newer than the installed one (dotted numbers compared in turn).
     * The package hashes are not checked here: the offline package comes with the host app.
     */
    fun checkNeedUpdate(
        storeConfig: FinStoreConfig,
        version: String,
        downMd5: String?,
        ftpkgSha256: String?,
        force: Boolean,
        callback: (Boolean) -> Unit
    ) {
        // Parts that are not numbers count as 0: "1.x.3" reads as 1.0.3.
        val installed = versionFile(storeConfig).takeIf { it.exists() }?.readText()?.split('.')?.map { it.toIntOrNull() ?: 0 }
        val wanted = version.split('.').map { it.toIntOrNull() ?: 0 }
        // Missing trailing parts count as 0, so 1.2 equals 1.2.0 and is not newer. Parts compare
        // as numbers, so 1.10 beats 1.9.
        val newer = installed == null || (0 until maxOf(wanted.size, installed.size))
            .map { wanted.getOrElse(it) { 0 }.compareTo(installed.getOrElse(it) { 0 }) }
            .firstOrNull { it != 0 } == 1
        // force installs even an equal or older version.
        callback(force || newer)
    }

    fun archivePath(dir: String, fileName: String): String = File(dir, fileName).absolutePath

    /**
     * e.g. version "2.1.0", sequence 5 gives "framework-2.1.0-5.zip".
     */
    fun archiveFileName(version: String, sequence: Int): String = "framework-$version-$sequence.zip"

    /** Extracts the archive of [info] into the framework folder and records its version. */
    fun unzipFramework(storeConfig: FinStoreConfig, info: FrameworkInfo, listener: UnzipListener) {
        val zip = archivePath(StorageUtil.getFrameworkArchivesPath(context, storeConfig.storeName), archiveFileName(info.version, info.sequence))
        val dir = StorageUtil.getFrameworkDir(context, storeConfig.storeName)
        // The old framework and its version go first, so a failed extract leaves no version and
        // the next check installs again.
        FileUtils.delete(dir.path)
        versionFile(storeConfig).delete()
        ZipUtils.unzip(zip, dir.path, callback = object : UnzipCallback {
            override fun onFailure(info: String?) = listener.onFailure()

            override fun onSuccess() {
                // Written only on success, so the version file marks a complete install.
                versionFile(storeConfig).writeText(info.version)
                listener.onSuccess()
            }
        })
    }
}
