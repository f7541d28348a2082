package com.syvonix.lib.applet.page.textarea

import com.syvonix.lib.applet.page.components.keyboard.KeyboardHeightListener

/**
 * A page's native inputs and text areas, driven by the applet's editor events.
 */
interface TextEditorsHost : KeyboardHeightListener {

    fun initInput(paramsJson: String?): TextEditorParams?

    fun showInputKeyboard(paramsJson: String?, callbackId: String?)

    fun updateInput(paramsJson: String?, viewId: String?)

    fun removeInput(inputId: Long)

    fun initTextArea(paramsJson: String?): TextEditorParams?

    fun showTextAreaKeyboard(paramsJson: String?, viewId: String?)

    fun updateTextArea(paramsJson: String?, viewId: String?)

    fun onUpdateTextArea(paramsJson: String?, viewId: String?)

    fun hideTextArea(paramsJson: String?, viewId: String?)

    fun removeTextArea(inputId: Long)

    fun confirmTextArea()

    fun getInputId(): Long

    /**
     * Start and end of the focused editor's selection, null without one.
     */
    fun getSelection(): Pair<Int, Int>?

    fun setCurrentEditor(textEditor: TextEditor)

    fun getTextEditorsLayout(): TextEditorsLayout

    /**
     * TextEditor subtracts this from an editor's bottom, and scrolls by its negative to undo a
     * shift.
     */
    fun getScrollOffset(): Int

    /**
     * Moves the editors layout and the page's web view together; null leaves an axis as it is.
     */
    fun adjustOffsets(translateY: Float?, scrollY: Int?)

    fun onOrientationChanged(rotation: Int, orientation: Int)

    /**
     * Called by the focused edit text on back, before the keyboard sees the key.
     */
    fun onBack()

    fun onResume()

    fun onPause()

    fun onDestroy()
}
