package com.syvonix.lib.applet.utils

import java.io.Closeable

object IOUtil {
    /** Closes each, ignoring nulls and failures. */
    fun closeQuietly(vararg closeables: Closeable?) = closeables.forEach { runCatching { it?.close() } }
}
