package com.syvonix.lib.applet.modules.ext

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Makes a thread whenever none is idle, with no upper bound, and reuses idle ones.
 */
private val ioExecutor: ExecutorService = Executors.newCachedThreadPool()

/** Runs [block] on the SDK's I/O threads. */
fun runOnIOThread(block: () -> Unit) {
    ioExecutor.execute(block)
}
