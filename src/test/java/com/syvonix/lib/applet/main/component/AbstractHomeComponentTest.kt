/*
 * Checks that a home component built on a FinAppHomeActivity returns that activity and the
 * controller HomeController.from gives for it. Two components on one screen share one controller,
 * while a component on another activity gets a different one.
 */
package com.syvonix.lib.applet.main.component

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.HomeController
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AbstractHomeComponentTest {
    /**
     * Adds nothing to AbstractHomeComponent, so the assertions see only the base class's
     * behaviour.
     */
    private class TitleComponent(activity: FinAppHomeActivity) : AbstractHomeComponent(activity)

    @Test
    fun componentsShareTheirScreensController() {
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java).get()
        val component = TitleComponent(activity)
        assertSame(activity, component.getActivity())
        assertSame(HomeController.from(activity), component.getController())
        assertSame(component.getController(), TitleComponent(activity).getController())
        val other = Robolectric.buildActivity(FinAppHomeActivity::class.java).get()
        assertNotSame(component.getController(), TitleComponent(other).getController())
    }
}
