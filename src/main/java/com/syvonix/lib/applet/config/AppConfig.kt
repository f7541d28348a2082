package com.syvonix.lib.applet.config

import android.content.Context
import com.syvonix.lib.applet.modules.common.gSon
import java.io.File

/**
 * The applet's business config, read from `app-config.json` in its installed source folder.
 */
class AppConfig(var appId: String = "", @Transient var sourcePath: String = "") {

    /** The page the applet opens first, relative to its source folder. */
    var entryPagePath: String = "index.html"

    /** The domains the applet may reach. */
    var domains: List<String>? = null

    /** The domains each network API may reach, in place of [domains] when given. */
    var requestDomains: List<String>? = null
    /**
     * Per-API lists like requestDomains, for the upload and download APIs.
     */
    var uploadFileDomains: List<String>? = null
    var downloadFileDomains: List<String>? = null

    interface OnInitializeCallback {
        fun onInitialize(appConfig: AppConfig)
    }

    /**
     * Transient, so JSON skips these. A loaded config starts uninitialised with an empty callback
     * list.
     */
    @Transient
    private var initialized = false

    @Transient
    private var callbacks = mutableListOf<OnInitializeCallback>()

    /** Runs [callback] once the config is initialised, at once if it already is. */
    fun addOnInitializeCallback(callback: OnInitializeCallback) {
        if (initialized) callback.onInitialize(this) else callbacks.add(callback)
    }

    /** Marks the config ready for use and tells the callbacks that wait for it. */
    fun initialize() {
        // Set before the callbacks run. A callback that adds another then runs it at once, rather
        // than into the list being iterated.
        initialized = true
        callbacks.forEach { it.onInitialize(this) }
        // A second initialize() does not run the old callbacks again.
        callbacks.clear()
    }

    /** The source folder, ending in a separator: an applet file's path is appended to it. */
    fun getMiniAppSourcePath(context: Context): String = sourcePath + File.separator

    /** An existing file's path as it is; any other path is taken from the source folder. */
    fun getLocalFileAbsolutePath(context: Context, path: String): String =
        if (File(path).exists()) path else File(sourcePath, path.removePrefix("/")).absolutePath

    companion object {
        /** Reads `app-config.json` of the applet installed in [sourceDir]. */
        fun load(appId: String, sourceDir: File): AppConfig =
            gSon.fromJson(File(sourceDir, "app-config.json").readText(), AppConfig::class.java).also {
                // Set after parsing, so any values in the file are replaced.
                it.appId = appId
                it.sourcePath = sourceDir.absolutePath
            }
    }
}
