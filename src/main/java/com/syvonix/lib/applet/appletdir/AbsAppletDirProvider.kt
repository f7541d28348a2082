package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import java.io.File

/** A folder of the applet's own files, which the applet names by `finfile://` paths. */
abstract class AbsAppletDirProvider(private val dir: File) {
    /**
     * Creates the folder and its parents on each call. An existing folder is left as it is.
     */
    fun getDirForWrite(): File = dir.apply { mkdirs() }

    companion object {
        /** The local path of a `finfile://` path: `finfile://usr/x` in the usr folder, others in the temp folder. */
        fun convertFinFilePath(context: Context, appConfig: AppConfig, path: String): String {
            val name = path.removePrefix("finfile://")
            val provider = if (name.startsWith("usr/")) AppletUsrDirProvider.createByAppConfig(context, appConfig)
            else AppletTempDirProvider.createByAppConfig(context, appConfig)
            return File(provider.getDirForWrite(), name.removePrefix("usr/")).absolutePath
        }
    }
}

/** The applet's temporary files (in the app's cache), e.g. downloads without a `filePath`. */
class AppletTempDirProvider(dir: File) : AbsAppletDirProvider(dir) {
    companion object {
        fun createByAppConfig(context: Context, appConfig: AppConfig) =
            AppletTempDirProvider(File(context.cacheDir, "applet/${appConfig.appId}/temp"))
    }
}

/** The applet's kept user files (`finfile://usr/`). */
class AppletUsrDirProvider(dir: File) : AbsAppletDirProvider(dir) {
    companion object {
        fun createByAppConfig(context: Context, appConfig: AppConfig) =
            AppletUsrDirProvider(File(context.filesDir, "applet/${appConfig.appId}/usr"))
    }
}
