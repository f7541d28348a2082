package com.syvonix.lib.applet.api

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/** An API module serving the events named by [apis]. */
abstract class BaseApi(val context: Context) {
    /**
     * The event names this module answers. invoke is called with one of them.
     */
    abstract fun apis(): Array<String>

    abstract fun invoke(event: String, param: JSONObject, callback: ICallback)

    open fun onDestroy() {}

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {}

    /**
     * Made on first use, then shared by every module.
     */
    companion object {
        /** Posts results to the main thread. */
        val HANDLER by lazy { Handler(Looper.getMainLooper()) }
    }
}
