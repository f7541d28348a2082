package com.syvonix.lib.applet.main

import android.app.Application
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.data.store.StoreManager
import com.syvonix.lib.applet.info.AppletInfoLoader
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UiHandler
import kotlin.concurrent.thread

/**
 * Loads an applet off the main thread: its info from the store (AppletInfoLoader; the applet
 * kept in the local store is given as the current one), then its config from its installed
 * source folder. The container hears the outcome on the main thread.
 */
class AppletLoader(private val application: Application, private val container: FinAppletContainer) {

    /**
     * Loads [info] from the store at [index] in the config's store list, unless the container
     * ([state]) is already loading or has loaded.
     */
    fun load(info: FinAppInfo, state: FinAppletContainer.State, index: Int) {
        // Only CREATED or FAILED start a load, so a retry after failure runs, but a second
        // concurrent load does not.
        if (state == FinAppletContainer.State.LOADING || state == FinAppletContainer.State.LOADED) return
        container.onLoadStart()
        val config = container.getFinAppConfig()
        // Throws if the store list has no entry at index; the container always passes 0.
        val storeConfig = config.finStoreConfigs[index]
        // Daemon, so a load still running does not keep the JVM from exiting.
        thread(isDaemon = true, name = "applet-loader") {
            val result = AppletInfoLoader(application, config, storeConfig).loadAppletInfo(
                AppletTypes.isLocalInterfaceApplet(info), info.appId, info.appType, info.sequence,
                StoreManager.getInstance(application).getApplet(info.appId), null, info.startParams, null
            )
            val applet = result.data
            val error = result.error
            // The folder follows the framework version and app type the store returned, not the
            // ones asked for.
            val sourceDir = applet?.let {
                StorageUtil.getMiniAppSourceDir(application, storeConfig.storeName, it.frameworkVersion, it.appType, info.appId)
            }
            // A missing or unparsable app-config.json gives null, reported as not installed.
            val appConfig = sourceDir?.let { runCatching { AppConfig.load(info.appId, it) }.getOrNull() }
            // The container's callbacks touch views, so they run on the main thread.
            UiHandler.getHandler().post {
                when {
                    applet == null -> container.onLoadFailed(
                        error?.error.orEmpty(), application.getString(R.string.fin_applet_error_code, error?.errcode ?: 0)
                    )
                    // sourceDir is non-null here, since applet is.
                    appConfig == null -> container.onLoadFailed(application.getString(R.string.fin_applet_not_installed), sourceDir!!.path)
                    else -> container.onLoaded(applet, appConfig)
                }
            }
        }
    }
}
