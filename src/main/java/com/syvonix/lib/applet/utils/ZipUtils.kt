package com.syvonix.lib.applet.utils

import net.lingala.zip4j.ZipFile
import java.io.File
import java.util.concurrent.Executors

object ZipUtils {
    /**
     * A cached pool starts a thread at once for each unzip, so concurrent subpackage unzips never
     * queue.
     */
    private val executor = Executors.newCachedThreadPool()

    /**
     * Extracts [zip] (opened with [password] when it is encrypted) into [dir] on a background
     * thread, then writes each of [extraFiles] (name to text) beside what the zip holds: into its
     * one top folder, or into [dir] when it has none.
     */
    fun unzip(
        zip: String,
        dir: String,
        password: String? = null,
        extraFiles: Map<String, String>? = null,
        callback: UnzipCallback
    ) {
        executor.execute {
            // Any exception, including one from writing the extras, becomes the failure text. The
            // callback runs outside the try, so its own exceptions are not reported as unzip
            // failures.
            val error = try {
                // Subpackages unzip at once into one new folder, and zip4j fails when another
                // thread creates it between its check and its own mkdirs; so it exists first.
                File(dir).mkdirs()
                // A null password opens the zip without one.
                val top = ZipFile(zip, password?.toCharArray()).use { zipFile ->
                    zipFile.extractAll(dir)
                    // This is the first path segment of each entry, and a root-level file gives
                    // "". So "a/x" together with "y" has no single top, and the result is null.
                    zipFile.fileHeaders.map { it.fileName.substringBefore('/', "") }.distinct().singleOrNull()
                }
                // When there is no single top folder, orEmpty() makes the target dir itself.
                extraFiles?.forEach { (name, text) -> File(File(dir, top.orEmpty()), name).writeText(text) }
                null
            } catch (e: Exception) {
                e.message ?: e.toString()
            }
            // This runs on the pool thread, not the main thread.
            if (error == null) callback.onSuccess() else callback.onFailure(error)
        }
    }
}
