package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.rest.model.Package

/**
 * An applet as the SDK keeps it: what the store said about it and where its files are.
 */
class FinApplet(
    var id: String = "",
    var appTitle: String = "",
    var appAvatar: String = "",
    var appType: String = "release",
    var version: String = "",
    var sequence: Int = 0,
    var frameworkVersion: String = "",
    var fileMd5: String = "",
    var url: String = "",
    val packages: List<Package>? = null,
    var apiServer: String = "",
    /** Where the applet came from, e.g. the local interface; null for the store. */
    var fromType: String? = null,
    var extras: Map<String, Any?>? = null,
    var hashcode: String? = null,
    /** The applet's archive once installed. */
    var path: String? = null,
    /** "miniprogram", or "game" for a game applet. */
    var appletType: String = "miniprogram"
)
