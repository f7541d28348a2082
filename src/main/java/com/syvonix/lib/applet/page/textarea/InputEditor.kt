package com.syvonix.lib.applet.page.textarea

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.hideSoftInput

/**
 * A one-line input; the keyboard's done key confirms it and closes the keyboard unless it is held.
 */
class InputEditor(
        activity: FinAppHomeActivity,
        pageCore: PageCore,
        textEditorsLayout: TextEditorsLayout,
        type: TextEditorParams.Type,
        inputId: Long,
        init: Boolean
) : TextEditor(activity, pageCore, textEditorsLayout, type, inputId, init) {

    init {
        // Any editor action confirms, not only done. Returning true marks it handled, so the edit
        // text's own handling is skipped.
        getEditText().setOnEditorActionListener { _, _, _ ->
            confirm()
            if (!getEditText().isHoldKeyboard()) activity.hideSoftInput()
            true
        }
    }
}
