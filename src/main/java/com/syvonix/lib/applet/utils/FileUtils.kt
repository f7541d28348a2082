package com.syvonix.lib.applet.utils

import java.io.File

object FileUtils {
    /** Deletes the file or folder at [path] with all it holds. */
    fun delete(path: String) {
        // A failed or partial delete is not reported.
        File(path).deleteRecursively()
    }

    fun readText(file: File): String = file.readText()

    /** Copies the file [from] to [to], making its folders and replacing what was there. */
    fun copy(from: String, to: String) {
        // Throws if from does not exist; an existing target is overwritten.
        File(from).copyTo(File(to), true)
    }
}
