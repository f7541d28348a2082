package com.syvonix.lib.applet.sdk.api

/**
 * The running applet's performance figures.
 */
interface IAppletPerformanceManager {
    /** When the applet's screen was started (ms since the epoch). */
    fun getLaunchTime(): Long
}
