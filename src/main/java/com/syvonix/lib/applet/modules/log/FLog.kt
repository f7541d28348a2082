package com.syvonix.lib.applet.modules.log

import android.util.Log

/**
 * The SDK's log, written to Android's log.
 */
object FLog {

    @JvmStatic
    fun d(tag: String, msg: String?) {
        // Null becomes empty text, so callers may pass a null message.
        Log.d(tag, msg.orEmpty())
    }

    @JvmStatic
    fun w(tag: String, msg: String?) {
        Log.w(tag, msg.orEmpty())
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String?, throwable: Throwable? = null) {
        Log.e(tag, msg.orEmpty(), throwable)
    }
}
