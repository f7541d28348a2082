package com.syvonix.lib.applet.page.textarea

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/**
 * The edit text of one editor, with what the applet asked of it.
 */
class TextEditorParams(context: Context, val inputId: Long, val type: Type) : EditText(context) {

    enum class Type { INPUT, TEXTAREA }

    var holdKeyboard = false
    var customKeyboard = false

    /** Back while it edits goes here first (the keyboard sees it after). */
    var onBack: (() -> Unit)? = null

    init {
        if (type == Type.INPUT) {
            // One line with a done action, which InputEditor turns into confirm.
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_DONE
        } else {
            // Multi-line text, so enter adds a line and does not confirm.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            // Text starts at the top left of the box, not vertically centered.
            gravity = Gravity.TOP or Gravity.START
        }
    }

    /**
     * Active while it has the focus, that is while the applet edits it.
     */
    fun isActive() = hasFocus()

    fun isHoldKeyboard() = holdKeyboard

    fun isCustomKeyboard() = customKeyboard

    /** Back is taken from the keyboard: onBack closes it, unless it is held. */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        val back = onBack
        // Without onBack, and for every other key, the normal handling applies.
        if (back == null || keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyPreIme(keyCode, event)
        // Only the up event calls onBack, so one press makes one call. Down is consumed too, and
        // the keyboard never acts on back itself.
        if (event.action == KeyEvent.ACTION_UP) back()
        return true
    }
}
