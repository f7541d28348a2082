package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import java.io.File

/**
 * Lives under cacheDir, so the system may delete these files when storage runs low.
 */
object StreamLoadUtil {
    /** Where a streamed applet's file [path] is kept once loaded. */
    fun getStreamFile(context: Context, path: String, appConfig: AppConfig) =
        File(context.cacheDir, "streamload/${appConfig.appId}/$path")
}
