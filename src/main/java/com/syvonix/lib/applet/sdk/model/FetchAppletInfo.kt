package com.syvonix.lib.applet.sdk.model

/** An applet's info as a host's local interface handler gives it. */
class FetchAppletInfo(
    val appId: String,
    val appTitle: String = "",
    val appAvatar: String = "",
    val version: String = "",
    val sequence: Int = 0,
    val frameworkVersion: String = "",
    val url: String = ""
)
