/*
 * Runs once when the app process starts. It sets the global config first. Then, only when the
 * store address is known, it installs the applet from its bundled archive and starts the applet
 * screen from the install's success callback. A failed install is logged under TAG, and no screen
 * opens.
 */
package com.example.app_stock

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinStoreImpl

/**
 * The example host app: configures the SDK with its store (whose address is the system property
 * [API_SERVER_PROPERTY]) and [CustomLoadingPage]; when a store is given, it installs its bundled
 * applet and opens it.
 */
class StockApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // An unset property gives an empty address here, which is still put in the store config.
        val apiServer = System.getProperty(API_SERVER_PROPERTY).orEmpty()
        // Set before the check below, so the SDK has its config even when nothing is installed.
        FinAppEnv.finAppConfig = FinAppConfig(
            listOf(FinStoreConfig("example-sdk-key", "example-sdk-secret", apiServer)),
            "example-user",
            FinAppConfig.UIConfig().apply { loadingLayoutCls = CustomLoadingPage::class.java }
        )
        if (apiServer.isEmpty()) return
        // The archive is named after the applet id, giving example_applet.zip.
        FinStoreImpl(this).installApplet("$APP_ID.zip", object : FinCallback<String> {
            override fun onSuccess(result: String) {
                FinAppHomeActivity.start(this@StockApplication, APP_ID, "release")
            }

            override fun onError(code: Int, error: String?) {
                FLog.e(TAG, "install of $APP_ID failed: $code $error")
            }

            override fun onProgress(status: Int, info: String?) {}
        }, FRAMEWORK_VERSION)
    }

    companion object {
        const val API_SERVER_PROPERTY = "applet.store.apiServer"
        const val APP_ID = "example_applet"
        private const val FRAMEWORK_VERSION = "1.0.0"
        private const val TAG = "StockApplication"
    }
}
