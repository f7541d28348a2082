package com.syvonix.lib.applet.utils

/**
 * Hears the end of one [ZipUtils.unzip], on the thread that unzipped.
 */
interface UnzipCallback {
    /**
     * From ZipUtils this is never null: the exception's message, or else its toString.
     */
    fun onFailure(info: String?)

    fun onSuccess()
}
