package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * An applet as the store describes it.
 */
class FinStoreApp(
    val appId: String = "",
    val name: String = "",
    val icon: String = "",
    val version: String = "",
    val sequence: Int = 0,
    val frameworkVersion: String = "",
    val fileMd5: String = "",
    val url: String = "",
    val packages: List<Package>? = null,
    /** "miniprogram", or "game" for a game applet. */
    val appletType: String = "miniprogram"
) {
    /**
     * Builds the SDK's applet from the store's answer.
     *
     * @param fromType where the applet came from (null for the store)
     * @param owner the applet store or the user the applet is built for; kept by the callers, not read
     */
    fun toFinApplet(
        fromType: String?,
        owner: Any?,
        appType: String,
        apiServer: String,
        extras: Map<String, Any?>?,
        hashcode: String?
    ) = FinApplet(
        appId, name, icon, appType, version, sequence, frameworkVersion, fileMd5, url, packages,
        apiServer, fromType, extras, hashcode, appletType = appletType
    )
}
