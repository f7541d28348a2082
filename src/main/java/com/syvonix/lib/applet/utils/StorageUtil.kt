package com.syvonix.lib.applet.utils

import android.content.Context
import java.io.File

/**
 * The SDK's folders under the app's files, one tree per store.
 */
object StorageUtil {
    /**
     * A null storeName prints as "null" in the template, giving finapplet/null. Every path below
     * shares this root.
     */
    private fun storeDir(context: Context, storeName: String?) = File(context.filesDir, "finapplet/$storeName")

    /** Where the archives of one build (version and file MD5) of an applet are kept. */
    fun getMiniAppArchivePath(context: Context, storeName: String?, appType: String, appId: String, version: String?, fileMd5: String?): String =
        File(storeDir(context, storeName), "archives/$appType/$appId/${version}_$fileMd5").absolutePath

    /** Where the source of one applet of a type runs from, under its framework version. */
    fun getMiniAppSourceDir(context: Context, storeName: String?, frameworkVersion: String?, appType: String, appId: String): File =
        File(storeDir(context, storeName), "source/$frameworkVersion/$appType/$appId")

    /**
     * Archives sit in framework/archives, beside but apart from the installed framework in
     * framework/current.
     */
    fun getFrameworkArchivesPath(context: Context, storeName: String?): String =
        File(storeDir(context, storeName), "framework/archives").absolutePath

    /** The installed framework. */
    fun getFrameworkDir(context: Context, storeName: String?): File = File(storeDir(context, storeName), "framework/current")
}
