/*
 * Ends the framework install that FrameworkUpdateCheck started. Both outcomes delete the temporary
 * frameworkDir, whose framework.zip has already been copied to the archive. Success reports the
 * version from framework.json, and failure reports 13013 with the localized framework-unzip-failed
 * text.
 */
package com.syvonix.lib.applet.modules.store

import android.util.Log
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.engine.framework.FrameworkManager
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.utils.FileUtils

internal class FrameworkUnzipCallback(val updateCheck: FrameworkUpdateCheck) : FrameworkManager.UnzipListener {

    override fun onFailure() {
        Log.e("FinStoreImpl", "unzip framework fail")
        FileUtils.delete(updateCheck.preload.frameworkDir)
        updateCheck.preload.callback.onError(13013, updateCheck.preload.context.getLocalResString(R.string.fin_applet_offline_framework_unzip_failed))
    }

    override fun onSuccess() {
        Log.d("FinStoreImpl", "unzip framework success")
        FileUtils.delete(updateCheck.preload.frameworkDir)
        updateCheck.preload.callback.onSuccess(updateCheck.response.data!!.version)
    }
}
