/*
 * Adds one TextAreaConfirmBar to the bottom of a host FrameLayout and shows or hides it by
 * switching the host's visibility. show positions the bar through setBottomOffset. The height
 * getters report 0 while the host is not visible, and fall back to 49 dp when no measured height
 * is available.
 */
package com.syvonix.lib.applet.page.textarea

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.page.PageCore

class TextAreaKeyboardController(pageCore: PageCore, private val textAreaConfirmBarLayout: FrameLayout) : TextAreaView {

    private val context: Context by lazy { textAreaConfirmBarLayout.context }
    /**
     * The property is lazy, but the init block touches it, so the bar is created during
     * construction.
     */
    private val textAreaConfirmBar by lazy { TextAreaConfirmBar(context) }

    init {
        textAreaConfirmBar.callback = ConfirmBarListener(pageCore)
        textAreaConfirmBarLayout.addView(textAreaConfirmBar, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
        })
    }

    override fun getVisibleHeight(): Int {
        return if (textAreaConfirmBarLayout.visibility == View.VISIBLE) {
            // This is the measured height, which stays 0 until the bar has been laid out.
            textAreaConfirmBar.height
        } else {
            0
        }
    }

    override fun getHeightOrDefault(): Int {
        val height = getVisibleHeight()
        // When the host is hidden or not yet laid out, this gives 49 dp converted to pixels.
        return if (height > 0) {
            height
        } else {
            context.dp2px(49)
        }
    }

    override fun show(offset: Int) {
        textAreaConfirmBarLayout.visibility = View.VISIBLE
        // The host is made visible before the bar's margin and background are set.
        textAreaConfirmBar.setBottomOffset(offset)
    }

    override fun hide() {
        textAreaConfirmBarLayout.visibility = View.GONE
        textAreaConfirmBar.onHide()
    }

    override fun getConfirmBar(): TextAreaConfirmBar {
        return textAreaConfirmBar
    }
}
