/*
 * Handles an offline framework bundle after it is unpacked into frameworkDir. It reads
 * framework.json, then asks the framework manager whether that version needs installing, and
 * passes a FrameworkUpdateCheck that continues with framework.zip. A failed unzip deletes
 * frameworkDir and passes info through with error 13013.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.UnzipCallback
import java.io.File

class FrameworkPreloadCallback(
    val store: FinStoreImpl,
    val frameworkDir: String,
    val callback: FinCallback<String>,
    val context: Context
) : UnzipCallback {
    override fun onFailure(info: String?) {
        FileUtils.delete(frameworkDir)
        callback.onError(13013, info)
    }

    override fun onSuccess() {
        FLog.d("FinStoreImpl", "unzip success")
        // Any exception in this block deletes frameworkDir and reports error 9000 with the
        // localized unknown-error text. This covers a missing file, bad JSON, or a null data field
        // hit by the !! calls.
        try {
            val frameworkJson = File(frameworkDir, "framework.json")
            val frameworkZip = File(frameworkDir, "framework.zip")
            val response =
                    gSon.fromJson<ApiResponse<FrameworkInfo>>(
                            FileUtils.readText(frameworkJson),
                            FrameworkResponseTypeToken().type
                    )
            FLog.d("FinStoreImpl", "framework version:" + response.data!!.version)
            // The answer comes back through FrameworkUpdateCheck.invoke.
            store.frameworkManager().checkNeedUpdate(
                    store.storeConfig(),
                    response.data!!.version,
                    response.data!!.downMd5,
                    response.data!!.ftpkgSha256, false,
                    FrameworkUpdateCheck(this, response, frameworkZip)
            )
        } catch (e: Exception) {
            Log.e("FinStoreImpl", "preloadFramework", e)
            FileUtils.delete(frameworkDir)
            callback.onError(9000, store.context().getLocalResString(R.string.fin_applet_error_code_unknown))
        }
    }
}
