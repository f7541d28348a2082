package com.syvonix.lib.applet.page.textarea

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.EditorStyle
import com.syvonix.lib.applet.model.ShowInputParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

/**
 * One native editor of a page: its edit text in the editors layout, placed and filled as the
 * applet's params say. It tells the applet of each input and of confirm, with its value.
 */
abstract class TextEditor(
        protected val activity: FinAppHomeActivity,
        protected val pageCore: PageCore,
        private val textEditorsLayout: TextEditorsLayout,
        type: TextEditorParams.Type,
        inputId: Long,
        /** True when created by init; false makes the first show initialize from its params. */
        private var initialized: Boolean
) {

    private val editText = TextEditorParams(activity, inputId, type)

    /** True while the applet's own params set the text. */
    private var applying = false

    init {
        // Back goes to the page's editor manager before the keyboard sees it.
        editText.onBack = pageCore.textEditorManager::onBack
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) pageCore.textEditorManager.setCurrentEditor(this)
        }
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Only typing in the focused editor is news to the applet, not its own updates.
                if (editText.hasFocus() && !applying) publish("onKeyboardValueChange")
            }
        })
        // The size is 0 by 0 until a style from the applet sets margins, width and height.
        textEditorsLayout.addView(editText, FrameLayout.LayoutParams(0, 0))
    }

    fun getEditText(): TextEditorParams = editText

    fun initialize(params: ShowInputParams) {
        // Set first, so a later showKeyboard never applies the params again over typed text.
        initialized = true
        editText.holdKeyboard = params.holdKeyboard
        editText.customKeyboard = params.customKeyboard
        apply(params.value, params.placeholder, params.style, null)
    }

    fun showKeyboard(params: ShowInputParams) {
        // Only the first show of an editor not made by init takes its params; later shows keep the
        // current text.
        if (!initialized) initialize(params)
        // Focus first, so this editor becomes the current one and the keyboard targets its edit
        // text.
        editText.requestFocus()
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    @Suppress("UNUSED_PARAMETER")
    fun update(paramsJson: String?, viewId: String?) {
        val params = getGSon().fromJson(paramsJson, UpdateParams::class.java)
        apply(params.value, params.placeholder, params.style, params.hidden)
    }

    /**
     * Tells the applet the editor's value was confirmed.
     */
    fun confirm() = publish("onKeyboardConfirm")

    /**
     * Shifts the page up just enough for the edit text to end above the keyboard (and what
     * [extraHeight] adds over it); height 0 undoes the shift and ends the editing.
     */
    open fun onKeyboardHeightChanged(height: Int) {
        val host = pageCore.textEditorManager
        if (height == 0) {
            // Back to no translation, and a scroll by the negative offset brings the web view's
            // offset back to 0.
            host.adjustOffsets(0f, -host.getScrollOffset())
            // Losing focus also stops the watcher from publishing any further changes.
            editText.clearFocus()
            return
        }
        val params = editText.layoutParams as FrameLayout.LayoutParams
        // Subtracting translationY gives the unshifted top, so the shift is absolute and not added
        // to the last one.
        val top = IntArray(2).also { textEditorsLayout.getLocationInWindow(it) }[1] - textEditorsLayout.translationY
        val bottom = top + params.topMargin + params.height - host.getScrollOffset()
        val visibleBottom = pageCore.keyboardHeightProvider.contentBottom() - height - extraHeight()
        // For example, content bottom 1920, keyboard 800 and extra 0 give a visible bottom of
        // 1120. An edit text ending at 1500 moves up 380; one ending at 1000 stays put. minOf
        // never moves the page down.
        host.adjustOffsets(minOf(0f, visibleBottom - bottom), null)
    }

    /**
     * The new orientation moves the keyboard; its height change follows and places the editor.
     */
    fun onOrientationChanged(orientation: Int) {}

    protected open fun extraHeight() = 0

    private fun apply(value: String?, placeholder: String?, style: EditorStyle?, hidden: Boolean?) {
        value?.let {
            // The flag spans setText, so the applet's own value is not sent back to it as typing.
            applying = true
            editText.setText(it)
            applying = false
            // The cursor goes after the new text.
            editText.setSelection(it.length)
        }
        placeholder?.let { editText.hint = it }
        style?.let {
            // Style values are in dp and are turned into pixels here.
            editText.layoutParams = (editText.layoutParams as FrameLayout.LayoutParams).apply {
                leftMargin = activity.dp2px(it.left)
                topMargin = activity.dp2px(it.top)
                width = activity.dp2px(it.width)
                height = activity.dp2px(it.height)
            }
        }
        // A null hidden, as initialize passes, leaves the visibility as it is.
        hidden?.let { editText.visibility = if (it) View.GONE else View.VISIBLE }
    }

    private fun publish(event: String) {
        val json = JSONObject()
                .put("inputId", editText.inputId)
                .put("value", editText.text.toString())
                .put("cursor", editText.selectionEnd)
        // The event goes to this page's viewId, and cursor is the selection end.
        pageCore.subscribeHandler(event, json.toString(), pageCore.viewId, null)
    }
}
