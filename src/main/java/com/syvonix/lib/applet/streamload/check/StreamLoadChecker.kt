package com.syvonix.lib.applet.streamload.check

/** Whether an applet loads its files one by one (streamed) instead of from its whole package. */
object StreamLoadChecker {
    /** This SDK installs every applet from its whole package, so none is streamed. */
    fun isStreamLoad(appId: String?) = false
}
