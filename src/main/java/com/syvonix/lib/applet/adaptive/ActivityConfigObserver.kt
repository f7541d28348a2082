/*
 * Tracks an activity's orientation, UI mode and smallest screen width, and turns raw configuration
 * changes into per-property callbacks for subclasses. Starting values are read from the activity's
 * resources at construction. Each onConfigurationChanged call, received through FragmentHelper's
 * listener interface, compares against those values and then replaces them. Empty lifecycle hooks
 * let subclasses react to create, resume and attach.
 */
package com.syvonix.lib.applet.adaptive

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.main.FinAppBaseActivity

open class ActivityConfigObserver(private val activity: Activity) : FragmentHelper.OnConfigurationChangedListener {

    /**
     * The activity must be a FragmentActivity, because any other Activity makes this cast throw
     * during construction.
     */
    private val helper = FragmentHelper.get(activity as FragmentActivity)

    private var orientation = activity.resources.configuration.orientation

    private var uiMode = activity.resources.configuration.uiMode

    private var smallestScreenWidthDp = activity.resources.configuration.smallestScreenWidthDp

    fun getActivity() = activity

    fun getOrientation() = orientation

    fun getUiMode() = uiMode

    fun getDecorView(): View = activity.window.decorView

    fun getFragmentHelper() = helper

    /**
     * True only when the activity is a FinAppBaseActivity whose float window config is present
     * with floatMode set. A null anywhere along the chain gives false.
     */
    fun isFloatWindowMode(): Boolean {
        val activity = activity
        return if (activity is FinAppBaseActivity) {
            activity.appContext.getFinAppConfig().uiConfig?.floatWindowConfig?.floatMode == true
        } else {
            false
        }
    }

    open fun onCreate(savedInstanceState: Bundle?) {}

    open fun onResume() {}

    open fun onAttach() {}

    override fun onConfigurationChanged(newConfig: Configuration) {
        newConfig.orientation.also { newOrientation ->
            if (newOrientation != this.orientation) {
                // The old value is still in the field here, so subclasses get both: a turn from
                // portrait (1) to landscape (2) calls onOrientationChanged(2, 1) and then stores
                // 2.
                onOrientationChanged(newOrientation, orientation)
                this.orientation = newOrientation
            }
        }
        newConfig.uiMode.also { newUiMode ->
            if (newUiMode != this.uiMode) {
                onUiModeChanged(newUiMode, uiMode)
                this.uiMode = newUiMode
            }
        }
        newConfig.smallestScreenWidthDp.also { newSmallestScreenWidthDp ->
            if (smallestScreenWidthDp != newSmallestScreenWidthDp) {
                onSmallestScreenWidthChanged(newSmallestScreenWidthDp, smallestScreenWidthDp)
                this.smallestScreenWidthDp = newSmallestScreenWidthDp
            }
        }
    }

    open fun onOrientationChanged(newOrientation: Int, oldOrientation: Int) {}

    open fun onSmallestScreenWidthChanged(newWidth: Int, oldWidth: Int) {}

    open fun onUiModeChanged(newUiMode: Int, oldUiMode: Int) {}

}
