package com.syvonix.lib.applet.page.textarea

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.PageCore

/**
 * A many-line text area; while its keyboard shows, the page's confirm bar sits above it and the
 * text area is kept in view above both.
 */
class TextAreaEditor(
        activity: FinAppHomeActivity,
        pageCore: PageCore,
        textEditorsLayout: TextEditorsLayout,
        type: TextEditorParams.Type,
        inputId: Long,
        init: Boolean
) : TextEditor(activity, pageCore, textEditorsLayout, type, inputId, init) {

    override fun onKeyboardHeightChanged(height: Int) {
        // The bar is placed before super shifts the page, and the shift then keeps the text area
        // above the bar.
        if (height > 0) pageCore.textAreaView.show(height) else pageCore.textAreaView.hide()
        super.onKeyboardHeightChanged(height)
    }

    /**
     * The bar's height counts on top of the keyboard's height.
     */
    override fun extraHeight() = pageCore.textAreaView.getHeightOrDefault()
}
