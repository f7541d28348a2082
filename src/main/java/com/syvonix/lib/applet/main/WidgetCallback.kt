/*
 * Bridges a ResultCallback to a PageHost: each result triggers host handling, then the extra
 * callback.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.page.PageHost
import com.syvonix.lib.applet.widget.callback.ResultCallback

internal class WidgetCallback(
        private val host: PageHost,
        private val callback: () -> Unit
) : ResultCallback {
    /**
     * Both value and flag are ignored, so every result takes the same path.
     */
    override fun onResult(value: String?, flag: Boolean) {
        host.handleResult()
        callback()
    }
}
