package com.syvonix.lib.applet.page.components.keyboard

/**
 * Observer of a [KeyboardHeightProvider].
 */
interface KeyboardHeightListener {

    /**
     * Both callbacks do nothing by default, so an observer overrides only what it needs.
     */
    fun onKeyboardHeightChanged(height: Int, orientation: Int, isPortrait: Boolean) {}

    /**
     * Called after the height has changed to 0, the keyboard closed.
     */
    fun onHide() {}
}
