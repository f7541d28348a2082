package com.syvonix.lib.applet.api.download

/** The API requests' User-Agent: [RequestModule.userAgent]. */
object UserAgentHelper {
    fun getUserAgent() = RequestModule.userAgent()
}

/**
 * Lets Kotlin callers write RequestModule.getUserAgent(). It returns the same value as
 * userAgent().
 */
fun RequestModule.Companion.getUserAgent() = RequestModule.userAgent()
