package com.syvonix.lib.applet.rest.model

/** A framework release as framework.json and the store describe it. */
data class FrameworkInfo(
    val version: String = "",
    val sequence: Int = 0,
    val downMd5: String? = null,
    val ftpkgSha256: String? = null
)
