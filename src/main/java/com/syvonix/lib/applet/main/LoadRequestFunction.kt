/*
 * Binds an AppletLoader, a container and an index so a LoadRequest can be handled as a function
 * call.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.main.load.LoadRequest

internal class LoadRequestFunction(
        private val loader: AppletLoader,
        private val container: FinAppletContainer,
        private val index: Int
) : (LoadRequest) -> Unit {

    /**
     * Container state is read on each invocation, not captured at construction.
     */
    override fun invoke(request: LoadRequest) {
        loader.load(
                request.getData(),
                container.getState(),
                index
        )
    }
}
