package com.syvonix.lib.applet.data.store

import android.app.Application
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon
import java.io.File

/**
 * The SDK's local store of applets, one per application.
 */
class StoreManager private constructor(private val application: Application) {

    /** The folder the applets are kept in. */
    fun getAppletStore(): File = File(application.filesDir, "applet_store").apply { mkdirs() }

    /** Keeps [applet] in the store as JSON, replacing the one with its id. */
    fun saveApplet(applet: FinApplet) = File(getAppletStore(), "${applet.id}.json").writeText(gSon.toJson(applet))

    /** The applet kept under [appId], or null. */
    fun getApplet(appId: String): FinApplet? =
        File(getAppletStore(), "$appId.json").takeIf { it.exists() }?.let { gSon.fromJson(it.readText(), FinApplet::class.java) }

    companion object {
        @Volatile
        private var instance: StoreManager? = null

        @JvmStatic
        fun getInstance(application: Application): StoreManager =
            synchronized(this) {
                // A different Application replaces the kept instance. The lock keeps two threads
                // from making two at once.
                instance?.takeIf { it.application === application }
                    ?: StoreManager(application).also { instance = it }
            }
    }
}
