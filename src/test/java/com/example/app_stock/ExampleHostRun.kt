package com.example.app_stock

import android.os.Looper
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.store.standin.StoreStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Base of the runs of the example host under Robolectric: while they run, the store stand-in is up
 * and the host is pointed at it, so the host opens its applet screen.
 */
abstract class ExampleHostRun {

    companion object {
        private val store = StoreStandIn()

        @BeforeClass
        @JvmStatic
        fun startStore() {
            // The address returned by start() is published under the host's server property.
            System.setProperty(StockApplication.API_SERVER_PROPERTY, store.start())
        }

        @AfterClass
        @JvmStatic
        fun stopStore() {
            store.stop()
            System.clearProperty(StockApplication.API_SERVER_PROPERTY)
        }

        /** Runs the main looper until [get] gives a value. */
        fun <T> await(get: () -> T?): T {
            // Up to 500 rounds. Each round advances the looper clock 10 ms and sleeps 10 ms of
            // real time, so background threads can finish.
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                get()?.let { return it }
                Thread.sleep(10)
            }
            throw AssertionError("timed out")
        }

        /** The applet screen that the host opened after installing its applet, once its first page is there. */
        fun openScreen(): FinAppHomeActivity {
            // Waits for the host to start the applet screen, then builds that screen from the same
            // intent.
            val intent = await { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            // setup() drives create, start, resume and visible, so the page manager can come up.
            val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
            await { activity.finAppletContainer.getPageManager()?.getTopPage() }
            return activity
        }
    }
}
