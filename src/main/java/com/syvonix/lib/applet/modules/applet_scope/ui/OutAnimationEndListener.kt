/*
 * Clears the dialog's isInAnimation flag 100 ms after an exit animation ends, and ignores the
 * start and repeat events.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.view.animation.Animation
import com.syvonix.lib.applet.utils.UiHandler

class OutAnimationEndListener(
    private val dialog: AppletScopeDialog
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
    }

    override fun onAnimationEnd(animation: Animation?) {
        UiHandler.getMainHandler().postDelayed({ dialog.isInAnimation = false }, 100)
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }
}
