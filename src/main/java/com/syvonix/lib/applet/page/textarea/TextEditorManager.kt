/*
 * Keeps input editors and text-area editors in two sparse arrays keyed by input id, and creates
 * them on demand from params that Gson parses out of JSON. It tracks one current editor, the
 * target for keyboard-height and orientation events while its edit text is active. When no editor
 * is active and the keyboard closes, it undoes the translation and scrolling it applied to both
 * the editors layout and the page web view. It watches keyboard height only between onResume and
 * onPause or onDestroy.
 */
package com.syvonix.lib.applet.page.textarea

import android.util.LongSparseArray
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowInputParams
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.model.UpdateTextAreaParams
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.hideSoftInput
import org.json.JSONException
import org.json.JSONObject

class TextEditorManager(
        private val activity: FinAppHomeActivity,
        private val pageCore: PageCore,
        private val textEditorsLayout: TextEditorsLayout
) : TextEditorsHost {

    /**
     * Inputs and text areas are kept apart, so one id can name an input and a text area at once.
     */
    private val inputs by lazy { LongSparseArray<InputEditor>() }
    private val textAreas by lazy { LongSparseArray<TextAreaEditor>() }
    
    /**
     * Set by setCurrentEditor, and cleared when the matching editor is removed.
     */
    private var currentEditor: TextEditor? = null
    /**
     * The translationY last applied to both views. It is an absolute value, not a running sum.
     */
    private var translationY: Float = 0f
    /**
     * The running total of every scrollY passed to adjustOffsets, kept so it can be scrolled back
     * later.
     */
    private var scrollOffset: Int = 0

    override fun updateInput(paramsJson: String?, viewId: String?) {
        var params: UpdateParams? = null
        try {
            // A failed parse is ignored, so nothing is updated.
            params = getGSon().fromJson(paramsJson, UpdateInputParams::class.java)
        } catch (ignored: Exception) {
        }
        params?.let {
            // Only looks up an existing editor: an unknown id is not created here, unlike in
            // showInputKeyboard.
            val editor = inputs[it.inputId]
            editor?.update(paramsJson, viewId)
        }
    }

    override fun showInputKeyboard(paramsJson: String?, callbackId: String?) {
        val params = paramsJson.parseShowInputParams()
        val inputId = params?.inputId
        // Missing, empty or unparseable params send a fail string to the callback, but only when a
        // callback id is given.
        if (inputId == null) {
            if (!callbackId.isNullOrBlank()) {
                pageCore.invokeCallback(callbackId, "showKeyboard".apiFailString())
            }
            return
        }
        // Creates the input editor with init false if this id has none yet.
        getInputEditor(inputId).showKeyboard(params)

        if (callbackId.isNullOrBlank()) {
            return
        }
        // On success the callback receives a JSON object holding only the inputId.
        val json = JSONObject()
        try {
            json.put("inputId", inputId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        pageCore.invokeCallback(callbackId, json.toString())
    }

    override fun hideTextArea(paramsJson: String?, viewId: String?) {
        // Hiding a text area is an update of the text area (its params say hidden).
        updateTextArea(paramsJson, viewId)
    }

    override fun updateTextArea(paramsJson: String?, viewId: String?) {
        // Unlike updateInput, an empty or null string returns before any parsing.
        if (paramsJson.isNullOrEmpty()) {
            return
        }
        var params: UpdateParams? = null
        try {
            params = getGSon().fromJson(paramsJson, UpdateTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        params?.let {
            val editor = textAreas[it.inputId]
            editor?.update(paramsJson, viewId)
        }
    }

    /**
     * Returns -1 when there is no current editor or it has no edit text.
     */
    override fun getInputId(): Long =
            currentEditor?.getEditText()?.inputId ?: -1L

    override fun showTextAreaKeyboard(paramsJson: String?, viewId: String?) {
        val params = paramsJson.parseShowTextAreaParams()
        val inputId = params?.inputId
        if (inputId == null) {
            // Here viewId serves as the callback id for both the fail and the success replies.
            if (!viewId.isNullOrBlank()) {
                pageCore.invokeCallback(viewId, "textarea_showKeyboard".apiFailString())
            }
            return
        }

        getTextAreaEditor(inputId).showKeyboard(params)

        if (viewId.isNullOrBlank()) {
            return
        }
        val json = JSONObject()
        try {
            json.put("inputId", inputId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        pageCore.invokeCallback(viewId, json.toString())
    }

    override fun getScrollOffset(): Int = scrollOffset

    fun setScrollOffset(offset: Int) {
        this.scrollOffset = offset
    }

    fun getTranslationY(): Float = translationY

    fun setTranslationY(translateY: Float) {
        this.translationY = translateY
    }

    override fun getTextEditorsLayout(): TextEditorsLayout = textEditorsLayout

    override fun onKeyboardHeightChanged(height: Int, orientation: Int, isPortrait: Boolean) {
        FLog.d("TextEditorManager", "onKeyboardHeightChanged $height, $orientation, $isPortrait")
        // An active editor handles the height itself. Otherwise only a height of 0, meaning the
        // keyboard has closed, resets the offsets.
        withActiveEditor({ editor -> editor.onKeyboardHeightChanged(height) }) {
            if (height == 0) {
                FLog.d(
                        "TextEditorManager",
                        "onKeyboardHeightChanged adjustByTranslationY: $translationY, adjustByScrollYBy: $scrollOffset"
                )
                // A null argument skips that axis. With scrollOffset 120 this calls
                // adjustOffsets(null, -120), which scrolls both views up by 120 and brings
                // scrollOffset back to 0.
                adjustOffsets(
                        if (translationY == 0f) null else 0f,
                        if (scrollOffset == 0) null else -scrollOffset
                )
            }
        }
    }

    override fun adjustOffsets(translateY: Float?, scrollY: Int?) {
        val webView = pageCore.pageWebView.innerView

        // translateY replaces the current translation on both views, while scrollY is added on
        // top.
        if (translateY != null) {
            textEditorsLayout.translationY = translateY
            webView.translationY = translateY
            translationY = translateY
        }

        if (scrollY != null) {
            textEditorsLayout.scrollBy(0, scrollY)
            webView.scrollBy(0, scrollY)
            // A scrollY of 50 followed by one of 70 leaves scrollOffset at 120.
            scrollOffset += scrollY
        }
    }

    /**
     * Runs [action] on the current editor when its edit text is active, otherwise runs [elseAction].
     */
    private fun withActiveEditor(action: (TextEditor) -> Unit, elseAction: (() -> Unit)? = null) {
        val editor = currentEditor
        if (editor != null) {
            val params = editor.getEditText()
            if (params != null && params.isActive()) {
                action(editor)
                return
            }
        }
        elseAction?.invoke()
    }

    /**
     * onPause unregisters the same way onDestroy does, so no height events arrive while paused.
     */
    override fun onResume() = pageCore.keyboardHeightProvider.addObserver(this)

    override fun onPause() = onDestroy()

    override fun onDestroy() = pageCore.keyboardHeightProvider.removeObserver(this)

    override fun onBack() {
        // Back does nothing without a current editor or edit text, or when the params ask to hold
        // the keyboard.
        val editor = currentEditor ?: return
        val params = editor.getEditText() ?: return
        if (params.isHoldKeyboard()) {
            return
        }
        // A custom keyboard is hidden through the container's keyboard controller, and any other
        // keyboard through the system soft input.
        if (params.isCustomKeyboard()) {
            activity.finAppletContainer.getKeyboardController().hide()
        } else {
            activity.hideSoftInput()
        }
    }

    override fun removeInput(inputId: Long) {
        val inputEditor = inputs[inputId]
        if (inputEditor != null) {
            // Only the view removal is posted to the UI thread. The map entry and the current
            // editor are cleared at once on the calling thread.
            activity.runOnUiThread {
                textEditorsLayout.removeView(inputEditor.getEditText())
            }
            inputs.remove(inputId)
            if (currentEditor == inputEditor) {
                currentEditor = null
            }
        }
    }

    override fun onOrientationChanged(rotation: Int, orientation: Int) {
        FLog.d("TextEditorManager", "onOrientationChanged $rotation, $orientation")
        withActiveEditor({ editor -> editor.onOrientationChanged(orientation) })
    }

    override fun setCurrentEditor(textEditor: TextEditor) {
        // Picking the same editor again skips re-placement.
        if (textEditor == currentEditor) return
        this.currentEditor = textEditor
        // With the keyboard already up no height change comes, so the new editor is placed (and
        // the confirm bar shown or hidden) against the height that is there.
        val height = pageCore.keyboardHeightProvider.height
        if (height > 0) {
            pageCore.textAreaView.hide()
            textEditor.onKeyboardHeightChanged(height)
        }
    }

    override fun initInput(paramsJson: String?): TextEditorParams? {
        val params = paramsJson.parseShowInputParams()
        val inputId = params?.inputId
        if (inputId != null) {
            // Passes init true only when the editor is created. An existing editor is reused and
            // initialized again with the new params.
            val editor = getInputEditor(inputId, true)
            editor.initialize(params)
            return editor.getEditText()
        }
        return null
    }

    override fun initTextArea(paramsJson: String?): TextEditorParams? {
        val params = paramsJson.parseShowTextAreaParams()
        val inputId = params?.inputId
        if (inputId != null) {
            val editor = getTextAreaEditor(inputId, true)
            editor.initialize(params)
            return editor.getEditText()
        }
        return null
    }

    override fun getSelection(): Pair<Int, Int>? {
        currentEditor?.getEditText()?.let { editText ->
            if (!editText.hasFocus()) {
                return null
            }
            return editText.selectionStart to editText.selectionEnd
        }
        return null
    }

    override fun onUpdateTextArea(paramsJson: String?, viewId: String?) {
        updateTextArea(paramsJson, viewId)
    }

    override fun confirmTextArea() {
        // Only a text-area editor can confirm, so nothing happens while an input is current.
        val editor = currentEditor as? TextAreaEditor
        editor?.confirm()
    }

    /**
     * Parse errors are printed and give null, which the callers treat as missing params.
     */
    private fun String?.parseShowInputParams(): ShowInputParams? {
        if (isNullOrEmpty()) {
            return null
        }
        var params: ShowInputParams? = null
        try {
            params = getGSon().fromJson(this, ShowInputParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return params
    }

    private fun String?.parseShowTextAreaParams(): ShowTextAreaParams? {
        if (isNullOrEmpty()) {
            return null
        }
        var params: ShowTextAreaParams? = null
        try {
            params = getGSon().fromJson(this, ShowTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return params
    }

    /**
     * init only matters when a new editor is built. An existing editor is returned unchanged.
     */
    private fun getInputEditor(inputId: Long, init: Boolean = false): InputEditor {
        var editor: InputEditor?

        editor = inputs[inputId]
        if (editor == null) {
            editor = InputEditor(
                    activity,
                    pageCore,
                    textEditorsLayout,
                    TextEditorParams.Type.INPUT,
                    inputId,
                    init
            )
            inputs.put(inputId, editor)
        }
        return editor
    }

    private fun getTextAreaEditor(inputId: Long, init: Boolean = false): TextAreaEditor {
        var editor: TextAreaEditor?
        editor = textAreas[inputId]
        if (editor == null) {
            editor = TextAreaEditor(
                    activity,
                    pageCore,
                    textEditorsLayout,
                    TextEditorParams.Type.TEXTAREA,
                    inputId,
                    init
            )
            textAreas.put(inputId, editor)
        }
        return editor
    }

    /**
     * Follows removeInput, but works on the text-area map.
     */
    override fun removeTextArea(inputId: Long) {
        val textAreaEditor = textAreas[inputId]
        if (textAreaEditor != null) {
            activity.runOnUiThread {
                textEditorsLayout.removeView(textAreaEditor.getEditText())
            }
            textAreas.remove(inputId)
            if (currentEditor == textAreaEditor) {
                currentEditor = null
            }
        }
    }
}
