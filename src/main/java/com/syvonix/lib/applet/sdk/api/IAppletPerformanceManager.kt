package com.syvonix.lib.applet.sdk.api

/**
 * The running applet's performance figures.
 */
interface IAppletPerformanceManager
