package com.syvonix.lib.applet.modules.callback

import com.syvonix.lib.applet.interfaces.FinCallback

/** A [FinCallback] that does not hear progress. */
abstract class FinSimpleCallback<T> : FinCallback<T> {
    /**
     * Left empty so subclasses need only handle success and error.
     */
    override fun onProgress(status: Int, info: String?) {}
}
