package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

/**
 * Handlers that post to the main (UI) thread.
 */
object UiHandler {

    /**
     * Each call makes a new Handler, but all of them post to the same main looper.
     */
    @JvmStatic
    fun getHandler(): Handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun getMainHandler(): Handler = getHandler()
}

fun getUiHandler(): Handler = UiHandler.getHandler()
