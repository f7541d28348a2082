package com.syvonix.lib.applet.main.load

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * A request to load an applet: the applet the screen opens.
 */
class LoadRequest(private val data: FinAppInfo) {
    /**
     * The screen's own FinAppInfo, not a copy, so the loader sees its current fields.
     */
    fun getData(): FinAppInfo = data
}
