/*
 * Finishes a full-package install. On success it records the copied archive file as the applet's
 * path, saves the applet and reports an empty-string success. On failure it deletes unzipRoot and
 * passes info through with error 13016.
 */
package com.syvonix.lib.applet.modules.store

import android.util.Log
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.UnzipCallback

internal class AppletUnzipCallback(val zipCallback: AppletZipCallback, val appletPath: String): UnzipCallback {
    override fun onFailure(info: String?) {
        FileUtils.delete(zipCallback.packageCallback.unzipRoot)
        zipCallback.packageCallback.callback.onError(13016, info)
    }

    override fun onSuccess() {
        Log.d("FinStoreImpl", "unzip applet onSuccess")
        zipCallback.applet.path = appletPath
        zipCallback.packageCallback.store.saveApplet(zipCallback.applet)
        zipCallback.packageCallback.callback.onSuccess("")
    }

}
