/*
 * Base class for home components, holding their FinAppHomeActivity and a HomeController obtained
 * from it for subclasses.
 */
package com.syvonix.lib.applet.main.component

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.HomeController

abstract class AbstractHomeComponent(
        private val activity: FinAppHomeActivity
) : HomeBridge {

    /**
     * Looked up once during construction and then reused by getController.
     */
    private val controller: HomeController = HomeController.from(activity)

    fun getActivity(): FinAppHomeActivity {
        return activity
    }

    fun getController(): HomeController {
        return controller
    }

}
