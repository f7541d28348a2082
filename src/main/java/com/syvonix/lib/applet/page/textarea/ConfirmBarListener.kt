package com.syvonix.lib.applet.page.textarea

import com.syvonix.lib.applet.page.PageCore

/**
 * Joins a page's confirm bar to its text editors.
 */
class ConfirmBarListener(private val pageCore: PageCore) : TextAreaConfirmBar.ConfirmBarCallback {

    override fun onConfirm() = pageCore.textEditorManager.confirmTextArea()

    /**
     * The part of the screen's content below the page (whose bottom the bar's layout shares),
     * which the keyboard height includes.
     */
    override fun getBarHeight(): Int {
        val top = IntArray(2).also { pageCore.getLocationInWindow(it) }[1]
        // For example, content bottom 1920, page top 100 and page height 1700 give 120 below the
        // page.
        return pageCore.keyboardHeightProvider.contentBottom() - top - pageCore.height
    }
}
