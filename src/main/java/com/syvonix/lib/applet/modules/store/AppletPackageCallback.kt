/*
 * Starts installing an offline applet package once its outer archive is unpacked into unzipRoot.
 * It reads the applet metadata from miniprogram.json, builds a FinApplet, prepares that applet's
 * archive directory and unpacks the inner miniprogram.zip, and AppletZipCallback takes the next
 * stage. Failures reported here delete unzipRoot and report error 13016.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.formatMessage
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

internal class AppletPackageCallback(
        val store: FinStoreImpl,
        val unzipRoot: String,
        val appId: String,
        val frameworkVersion: String,
        val appType: String,
        val context: Context,
        val callback: FinCallback<String>
): UnzipCallback {
    /**
     * The info string is not passed on: the caller gets the localized unzip-failed text after the
     * whole extraction root is removed.
     */
    override fun onFailure(info: String?) {
        FileUtils.delete(unzipRoot)
        callback.onError(13016, context.getLocalResString(R.string.fin_applet_offline_app_unzip_failed).formatMessage())
    }

    override fun onSuccess() {
        Log.d("FinStoreImpl", "unzip success")
        val appletJson = File(unzipRoot, "miniprogram.json")
        val appletZip = File(unzipRoot, "miniprogram.zip")
        // A missing or malformed miniprogram.json, or one without data, is reported as a failure.
        val response = try {
                gSon.fromJson<ApiResponse<FinStoreApp>>(
                        FileUtils.readText(appletJson),
                        AppletResponseTypeToken().type
                )
        } catch (e: Exception) { null }
        if (response?.data == null) return onFailure("miniprogram.json")
        Log.d("FinStoreImpl", "appletInfo:" + response.data!!.appId)
        // The applet is tied to the store's current user and the configured apiServer, and carries
        // the response hashcode.
        val applet = response.data!!.toFinApplet(
                null,
                store.userContext().userId(),
                appType,
                store.storeConfig().apiServer,
                null,
                response.hashcode
        )
        // The framework version comes from the caller, not from miniprogram.json.
        applet.frameworkVersion = frameworkVersion
        applet.hashcode = response.hashcode

        // The directory is keyed by store name, appType, appId, version and fileMd5, so each
        // version and checksum gets its own directory.
        val appletDir = StorageUtil.getMiniAppArchivePath(store.context(), store.storeConfig().storeName, appType, appId, applet.version, applet.fileMd5)
        val appletDirFile = File(appletDir)
        if (!appletDirFile.exists()) {
            try {
                appletDirFile.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Because this target is inside unzipRoot, a later failure that deletes unzipRoot removes
        // it too.
        val unzipAppletDir = "$unzipRoot/miniprogram"
        ZipUtils.unzip(appletZip.path, unzipAppletDir, callback = AppletZipCallback(this, applet, appletDir, unzipAppletDir))
    }
}
