/*
 * Adapts a PageHost refresh into a Runnable for deferred execution.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.page.PageHost

internal class PageRunnable(
        private val host: PageHost
) : Runnable {
    override fun run() {
        host.refresh()
    }

}
