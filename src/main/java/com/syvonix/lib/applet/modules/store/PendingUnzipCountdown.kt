package com.syvonix.lib.applet.modules.store

import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * Counts down subpackage unzips; reaching zero saves the applet and reports success once.
 */
internal class PendingUnzipCountdown(
        val zipCallback: AppletZipCallback,
        val remaining: Ref.IntRef
) : () -> Unit {

    override fun invoke() {
        countDown()
    }

    // Synchronized, as the unzips report from several threads; with 3 subpackages the third
    // countDown reaches 0, and any extra call goes negative and never fires again.
    @Synchronized
    fun countDown() {
        remaining.element--
        if (remaining.element == 0) {
            Log.d("FinStoreImpl", "unzip subpackages success")
            zipCallback.packageCallback.store.saveApplet(zipCallback.applet)
            zipCallback.packageCallback.callback.onSuccess("")
        }
    }
}
