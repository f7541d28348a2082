package com.syvonix.lib.applet.streamload.check

import java.util.concurrent.ConcurrentHashMap

/** Which applets load their files one by one (streamed) instead of from a whole package. */
object StreamLoadChecker {
    val streamLoadAppIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun isStreamLoad(appId: String?) = appId in streamLoadAppIds
}
