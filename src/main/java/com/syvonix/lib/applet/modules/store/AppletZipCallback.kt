/*
 * Runs after miniprogram.zip is unpacked into unzipDir. An applet without packages is treated as
 * one full bundle: app.zip is copied into the archive directory and unpacked into the
 * framework-specific source directory, and AppletUnzipCallback finishes the install. Otherwise
 * each subpackage file is copied and unpacked into that same source directory, and
 * PendingUnzipCountdown saves the applet and reports success once all of them finish.
 */
package com.syvonix.lib.applet.modules.store

import android.util.Log
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.engine.subpackage.SubpackageScripts
import com.syvonix.lib.applet.modules.ext.formatMessage
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.HashUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import kotlin.jvm.internal.Ref

internal class AppletZipCallback(
        val packageCallback: AppletPackageCallback,
        val applet: FinApplet,
        val appletDir: String,
        val unzipDir: String
): UnzipCallback {
    /**
     * This is also the path taken by the first subpackage that fails to unpack.
     */
    override fun onFailure(info: String?) {
        FileUtils.delete(packageCallback.unzipRoot)
        packageCallback.callback.onError(13016, packageCallback.context.getLocalResString(R.string.fin_applet_offline_app_unzip_failed).formatMessage())
    }

    override fun onSuccess() {
        Log.d("FinStoreImpl", "unzip appletzip success")
        if (applet.packages.isNullOrEmpty()) {
            //1.完整包
            val compressFile = packageCallback.store.appletArchiveManager().archivePath(appletDir, packageCallback.store.appletArchiveManager().archiveFileName(packageCallback.appType))
            FileUtils.copy(File(unzipDir, "app.zip").absolutePath, compressFile)
            val frameworkDir = StorageUtil.getMiniAppSourceDir(packageCallback.context, packageCallback.store.storeConfig().storeName, packageCallback.frameworkVersion, packageCallback.appType, packageCallback.appId)
            val unzipFrameworkDir = frameworkDir.absolutePath
            // The source directory is cleared first, so files from an earlier install of this
            // applet do not mix with the new bundle.
            FileUtils.delete(unzipFrameworkDir)
            ZipUtils.unzip(compressFile, unzipFrameworkDir,
                    HashUtil.hash("miniprogram" + packageCallback.appType),
                    callback = AppletUnzipCallback(this, compressFile))
        } else {
            //2.分包
            val countdown = Ref.IntRef()
            // The count starts at the number of packages and is never zero here, because the empty
            // case took the other branch; with 3 packages, 3 successful unzips are needed.
            countdown.element = applet.packages.size
            val finish = PendingUnzipCountdown(this, countdown)
            applet.packages.forEach {
                val pkgDir = "$appletDir/${it.filename}"
                FileUtils.copy("$unzipDir/${it.filename}", pkgDir)
                // All subpackages target the same source directory, and this branch does not clear
                // it.
                val frameworkDir = StorageUtil.getMiniAppSourceDir(packageCallback.context, packageCallback.store.storeConfig().storeName, packageCallback.frameworkVersion, packageCallback.appType, packageCallback.appId)
                val unzipFrameworkDir = frameworkDir.absolutePath
                // Besides the archive contents, __subPackageConfig.json and appservice.app.js
                // entries built by SubpackageScripts for this package are passed in. The
                // HashUtil.hash argument matches the full-package branch.
                ZipUtils.unzip(pkgDir, unzipFrameworkDir,
                        HashUtil.hash("miniprogram" + packageCallback.appType),
                        mapOf(
                                "__subPackageConfig.json" to SubpackageScripts.subPackageConfig(it),
                                "appservice.app.js" to SubpackageScripts.appServiceScript(it)
                        ), callback = object : UnzipCallback {
                    // The first failed subpackage fails the install; the count is then set below
                    // zero, so it never reaches zero to save the applet or report success.
                    override fun onFailure(info: String?) {
                        // This locks on finish, the same monitor that
                        // PendingUnzipCountdown.countDown holds, so a failure and a success never
                        // change the count at the same time.
                        synchronized(finish) {
                            if (countdown.element > 0) this@AppletZipCallback.onFailure(info)
                            countdown.element = -1
                        }
                    }

                    override fun onSuccess() {
                        finish.countDown()
                    }
                })
            }
        }
    }
}
