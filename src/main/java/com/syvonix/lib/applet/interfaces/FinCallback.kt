package com.syvonix.lib.applet.interfaces

/**
 * Result of an asynchronous SDK task.
 */
interface FinCallback<T> {
    fun onSuccess(result: T)

    /**
     * code is the SDK's error code; error may be null.
     */
    fun onError(code: Int, error: String?)

    fun onProgress(status: Int, info: String?)
}
