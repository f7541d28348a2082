package com.syvonix.lib.applet.rest.model

/** One subpackage of an applet: its name, root folder, archive file and pages. */
data class Package(
    val name: String? = null,
    val root: String? = null,
    val filename: String = "",
    val pages: List<String>? = null
)
