package com.syvonix.lib.applet.page.textarea

/**
 * The confirm bar shown above the soft keyboard while a text area is edited.
 */
interface TextAreaView {

    fun getVisibleHeight(): Int

    /**
     * TextAreaEditor adds this over the keyboard when it shifts the page.
     */
    fun getHeightOrDefault(): Int

    /**
     * Shows the bar [offset] pixels above the bottom of its layout.
     */
    fun show(offset: Int)

    fun hide()

    fun getConfirmBar(): TextAreaConfirmBar
}
