package com.syvonix.lib.applet.widget.callback

/**
 * Hands a widget's result (a value and a flag) back to whoever opened it.
 */
interface ResultCallback {
    fun onResult(value: String?, flag: Boolean)
}
