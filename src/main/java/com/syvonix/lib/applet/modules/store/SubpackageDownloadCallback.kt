/*
 * A subpackage download callback used during update checks. It only logs the outcome, tagged with
 * the subpackage name and the Package, and starts no further work.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import java.io.File
import kotlin.jvm.internal.Ref

class SubpackageDownloadCallback(
    private val pack: Package,
    store: FinStoreImpl,
    ref: Ref.ObjectRef<*>,
    applet: FinApplet,
    private val subPackageName: String
) : FinSimpleCallback<File>() {
    /**
     * The downloaded File is neither logged nor kept.
     */
    override fun onSuccess(result: File) {
        FLog.d(
            "FinStoreImpl",
            "intervalCheckForUpdates downloadSubpackage onSuccess $subPackageName, $pack"
        )
    }

    /**
     * The error code and message are logged exactly as received.
     */
    override fun onError(code: Int, msg: String?) {
        FLog.d(
            "FinStoreImpl",
            "intervalCheckForUpdates downloadSubpackage onError $subPackageName, $pack, $code, $msg"
        )
    }
}
