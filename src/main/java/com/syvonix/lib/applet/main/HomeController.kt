package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.utils.FinAppHomeActivityScope

/** The controller of one applet screen; [from] gives the screen's one instance. */
class HomeController private constructor() {
    companion object {
        private val scope = FinAppHomeActivityScope<HomeController>()

        /**
         * One controller per activity, made on the first call.
         */
        fun from(activity: FinAppHomeActivity) = scope.getOrCreate(activity) { HomeController() }
    }
}
