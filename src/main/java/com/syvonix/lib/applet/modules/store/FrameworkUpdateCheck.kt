/*
 * Acts on the needs-update answer for a framework read from framework.json. If an update is
 * needed, it copies framework.zip into the store's framework archive directory under a name built
 * from version and sequence, then unpacks it through the framework manager with
 * FrameworkUnzipCallback. Otherwise it deletes the temporary frameworkDir and reports the version
 * as a success.
 */
package com.syvonix.lib.applet.modules.store

import android.util.Log
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

internal class FrameworkUpdateCheck(
        val preload: FrameworkPreloadCallback,
        val response: ApiResponse<FrameworkInfo>,
        val zipFile: File
): (Boolean) -> Unit {

    fun onNeedUpdateChecked(needUpdate: Boolean) {
        FLog.d("FinStoreImpl", "needUpdate:$needUpdate")
        if (needUpdate) {
            val storeDir = StorageUtil.getFrameworkArchivesPath(preload.store.context(), preload.store.storeConfig().storeName)
            val storeDirFile = File(storeDir)
            if (!storeDirFile.exists()) {
                try {
                    storeDirFile.mkdirs()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val compressPath = preload.store.frameworkManager().archivePath(
                storeDir,
                preload.store.frameworkManager().archiveFileName(response.data!!.version,
                    response.data!!.sequence)
            )
            FileUtils.copy(zipFile.absolutePath, compressPath)
            Log.d("FinStoreImpl", "copy framework:$compressPath")
            preload.store.frameworkManager().unzipFramework(preload.store.storeConfig(), response.data!!,
                FrameworkUnzipCallback(
                    this
                ))
        } else {
            FileUtils.delete(preload.frameworkDir)
            preload.callback.onSuccess(response.data!!.version)
        }
    }

    /**
     * Being a (Boolean) -> Unit lets this instance be handed straight to checkNeedUpdate as its
     * result callback.
     */
    override fun invoke(needUpdate: Boolean) {
        onNeedUpdateChecked(needUpdate)
    }
}
