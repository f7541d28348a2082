/*
 * Sends bridge events into the example host's top PageCore through onInvoke and checks the native
 * widgets they drive. Those are the toast, with its icons, images, mask and loading mode, and the
 * input and text-area editors placed in textEditorsLayout. Answers to the applet are read from the
 * last script the page's web view evaluated, and the keyboard state from the shadow
 * InputMethodManager. Timed steps are advanced on the main looper. Keyboard heights are injected
 * into keyboardHeightProvider after its global-layout listener is removed.
 */
package com.syvonix.lib.applet.page

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.example.app_stock.ExampleHostRun
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.page.textarea.TextEditorParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** The toast and the native editors of the example applet's page, driven by its bridge events. */
@RunWith(RobolectricTestRunner::class)
class PageWidgetsTest : ExampleHostRun() {

    private lateinit var page: PageCore
    /**
     * Getters, so each read sees the current page state; script in particular always holds the
     * latest evaluated JavaScript.
     */
    private val toast get() = page.toastView
    private val main get() = shadowOf(Looper.getMainLooper())
    private val script get() = shadowOf(page.pageWebView.innerView).lastEvaluatedJavascript
    /**
     * Whether the soft keyboard counts as shown.
     */
    private val keyboardShown get() = shadowOf(page.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible

    @Before
    fun openPage() {
        val activity = openScreen()
        page = activity.finAppletContainer.getPageManager()!!.getTopPage()!!.pageCore
        // Runs whatever opening the page posted to the main looper before any event is sent.
        main.idle()
    }

    /**
     * callbackId defaults to null for events whose answer the test does not check.
     */
    private fun call(event: String, params: String?, callbackId: String? = null) = page.onInvoke(event, params, callbackId)

    private fun <T : View> toastPart(id: Int) = toast.findViewById<T>(id)

    @Test
    fun toastShowsItsTitleAndIconThenHidesItself() {
        // A toast with a 1000 ms duration.
        call("showToast", """{"title":"Saved","icon":"success","duration":1000}""")
        assertEquals(View.VISIBLE, toast.visibility)
        assertEquals("Saved", toastPart<TextView>(R.id.toast_text).text.toString())
        assertEquals(R.drawable.fin_applet_toast_success, shadowOf(toastPart<ImageView>(R.id.toast_image).drawable).createdFromResId)
        // After exactly its duration the toast is gone.
        main.idleFor(Duration.ofMillis(1000))
        assertEquals(View.GONE, toast.visibility)
    }

    @Test
    fun toastIconsImagesAndMask() {
        val image = toastPart<ImageView>(R.id.toast_image)
        // Gives the resource id of the shown icon, or 0 when the image view is hidden.
        fun icon(params: String) = call("showToast", params).let { if (image.visibility == View.VISIBLE) shadowOf(image.drawable).createdFromResId else 0 }
        assertEquals(R.drawable.fin_applet_public_toast_error, icon("""{"icon":"error"}"""))
        // "none" hides the image entirely.
        assertEquals(0, icon("""{"icon":"none"}"""))
        // An image that does not decode falls back to the icon, an unknown icon to success.
        assertEquals(R.drawable.fin_applet_public_toast_error, icon("""{"image":"missing.png","icon":"error"}"""))
        assertEquals(R.drawable.fin_applet_toast_success, icon("""{"image":"missing.png","icon":"star"}"""))
        val file = File(page.context.cacheDir, "t.png")
        // A real 8×8 PNG, which decodes.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        call("showToast", """{"image":"${file.path}","icon":"error"}""")
        // The decoded bitmap replaces the icon: its intrinsic width is 8.
        assertEquals(8, image.drawable.intrinsicWidth)

        // Without a mask a touch passes through, so dispatchTouchEvent returns false.
        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        assertFalse(toast.dispatchTouchEvent(touch))
        // With mask true the toast consumes touches.
        call("showToast", """{"title":"Wait","mask":true}""")
        assertTrue(toast.dispatchTouchEvent(touch))
    }

    @Test
    fun loadingStaysAndNoConflictHidesOnlyItsKind() {
        call("showLoading", """{"title":"Loading"}""", "cb")
        // showLoading answers callback "cb" with showLoading:ok.
        assertTrue(script, script.contains("\"cb\"") && script.contains("showLoading:ok"))
        // Loading has no duration, so it is still shown after five seconds.
        main.idleFor(Duration.ofSeconds(5))
        assertEquals(View.VISIBLE, toastPart<View>(R.id.toast_loading).visibility)
        // With noConflict, hideToast leaves a loading toast up; only hideLoading hides it.
        call("hideToast", """{"noConflict":true}""")
        assertEquals(View.VISIBLE, toast.visibility)
        call("hideLoading", """{"noConflict":true}""")
        assertEquals(View.GONE, toast.visibility)

        // A duration of -1 keeps the toast up, and hideLoading with noConflict does not hide a
        // plain toast.
        call("showToast", """{"title":"Hi","duration":-1}""")
        call("hideLoading", """{"noConflict":true}""")
        assertEquals(View.VISIBLE, toast.visibility)
        // hideToast with no params hides any toast and answers ok.
        call("hideToast", null, "cb")
        assertEquals(View.GONE, toast.visibility)
        assertTrue(script, script.contains("hideToast:ok"))
    }

    @Test
    fun inputIsPlacedShownUpdatedAndRemoved() {
        // Style values are scaled by display density and rounded; e.g. at density 2, left 10
        // becomes a 20 px margin.
        call("initInput", """{"inputId":1,"value":"a","placeholder":"Name","style":{"left":10,"top":20,"width":100,"height":30}}""")
        val edit = page.textEditorsLayout.getChildAt(0) as TextEditorParams
        val density = page.resources.displayMetrics.density
        val place = edit.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(10, 20, 100, 30).map { Math.round(it * density) }, listOf(place.leftMargin, place.topMargin, place.width, place.height))
        // value sets the text and placeholder the hint.
        assertEquals("a" to "Name", edit.text.toString() to edit.hint.toString())
        main.idle()

        // Focuses the editor, shows the keyboard and answers cb1 with the inputId.
        call("showKeyboard", """{"inputId":1}""", "cb1")
        assertTrue(edit.hasFocus() && keyboardShown)
        assertTrue(script, script.contains("\"cb1\"") && script.contains("""{\"inputId\":1}"""))
        // Without inputId no editor is found and the call fails.
        call("showKeyboard", "{}", "cb2")
        assertTrue(script, script.contains("showKeyboard:fail"))

        // Sets the text to "b", so appending "c" below gives "bc".
        call("updateInput", """{"inputId":1,"value":"b"}""")
        // The applet's own update is not sent back to it; typing is.
        assertFalse(script, script.contains("onKeyboardValueChange"))
        edit.append("c")
        // Typing reports onKeyboardValueChange with the whole text, here "bc".
        assertTrue(script, script.contains("onKeyboardValueChange") && script.contains("bc"))

        // Removal is applied after the main looper runs.
        call("removeInput", """{"inputId":1}""")
        main.idle()
        assertEquals(0, page.textEditorsLayout.childCount)
    }

    @Test
    @Config(qualifiers = "night")
    fun textAreaKeepsAboveTheKeyboardAndItsConfirmBar() {
        // Both this flag and the night qualifier are needed for the dark confirm bar.
        FinAppEnv.finAppConfig.uiConfig!!.isAutoAdaptDarkMode = true
        call("initInput", """{"inputId":1,"style":{"width":100,"height":30}}""")
        // The text area shares inputId 1 with the input; children keep creation order, input at 0
        // and area at 1.
        call("initTextArea", """{"inputId":1,"value":"note","style":{"top":400,"width":200,"height":60}}""")
        val input = page.textEditorsLayout.getChildAt(0)
        val area = page.textEditorsLayout.getChildAt(1)
        main.idle()
        // No soft keyboard here: the test measures it, not the window's layouts.
        page.viewTreeObserver.removeOnGlobalLayoutListener(page.keyboardHeightProvider)
        // Opens the text area's keyboard, then injects a 200 px keyboard and lets the layout
        // settle for 100 ms.
        call("textarea_showKeyboard", """{"inputId":1}""", "cb")
        page.keyboardHeightProvider.onHeightMeasured(200)
        main.idleFor(Duration.ofMillis(100))

        val bar = page.textAreaView.getConfirmBar()
        fun top(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]
        // The bar ends exactly where the keyboard begins: if contentBottom were 800 its bottom
        // would be at 600.
        assertEquals(page.keyboardHeightProvider.contentBottom() - 200, top(bar) + bar.height)
        // The text area sits directly on the bar.
        assertEquals(top(bar), top(area) + area.height)
        // The web view moves with the editors so they stay aligned with the page.
        assertEquals(page.textEditorsLayout.translationY, page.pageWebView.innerView.translationY)
        fun color() = (bar.findViewById<View>(R.id.flRoot).background.current as ColorDrawable).color
        // Dark colour of the bar.
        assertEquals(0xFF1F1F1F.toInt(), color())

        // Complete sends onKeyboardConfirm with the area's value "note" and closes the keyboard.
        bar.findViewById<View>(R.id.tvComplete).performClick()
        assertTrue(script, script.contains("onKeyboardConfirm") && script.contains("note"))
        assertFalse(keyboardShown)

        // A zero height hides the bar's container and moves the editors back.
        page.keyboardHeightProvider.onHeightMeasured(0)
        assertEquals(View.GONE, (bar.parent as View).visibility)
        assertEquals(0f, page.textEditorsLayout.translationY)
        // With adaptation off, showing the bar again redraws it in the light colour despite the
        // night qualifier.
        FinAppEnv.finAppConfig.uiConfig!!.isAutoAdaptDarkMode = false
        page.textAreaView.show(100)
        assertEquals(0xFFF7F7F7.toInt(), color())
        // Hiding the text area leaves the input of the same inputId visible, so the two kinds are
        // tracked apart.
        call("hideTextArea", """{"inputId":1,"hidden":true}""")
        assertEquals(View.GONE to View.VISIBLE, area.visibility to input.visibility)
        // After removal only the input is left.
        call("removeTextArea", """{"inputId":1}""")
        main.idle()
        assertEquals(listOf(input), (0 until page.textEditorsLayout.childCount).map { page.textEditorsLayout.getChildAt(it) })
    }

    @Test
    fun focusMovingWithTheKeyboardOpenPlacesTheNewEditor() {
        // Layout children in creation order: input 41, input 42, text area 8.
        call("initInput", """{"inputId":41,"style":{"width":100,"height":30}}""")
        call("initInput", """{"inputId":42,"style":{"top":400,"width":100,"height":30}}""")
        call("initTextArea", """{"inputId":8,"style":{"top":40,"width":200,"height":60}}""")
        main.idle()
        page.viewTreeObserver.removeOnGlobalLayoutListener(page.keyboardHeightProvider)
        // The confirm bar's container, whose visibility shows whether the bar is up.
        val bar = page.textAreaView.getConfirmBar().parent as View
        // A keyboard is already open when the text area takes focus.
        call("showKeyboard", """{"inputId":41}""")
        page.keyboardHeightProvider.onHeightMeasured(200)
        // Focus on the text area shows the bar.
        call("textarea_showKeyboard", """{"inputId":8}""")
        assertEquals(View.VISIBLE, bar.visibility)
        // Moving focus back to an input while the keyboard is open hides the bar.
        call("showKeyboard", """{"inputId":41}""")
        assertEquals(View.GONE, bar.visibility)
        // Input 42 lies under the keyboard: the page moves it up to end where the keyboard starts.
        call("showKeyboard", """{"inputId":42}""")
        // Index 1 is input 42.
        val input = page.textEditorsLayout.getChildAt(1)
        // Its bottom now equals contentBottom minus the 200 px keyboard.
        assertEquals(page.keyboardHeightProvider.contentBottom() - 200, IntArray(2).also { input.getLocationInWindow(it) }[1] + input.height)
    }

    /**
     * Child index is inputId − 1 because the test creates inputs 1 and 2 in that order; the BACK
     * key-up is sent before the input method sees it.
     */
    private fun back(inputId: Int) = page.textEditorsLayout.getChildAt(inputId - 1)
        .dispatchKeyEventPreIme(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))

    @Test
    fun backClosesTheKeyboardUnlessItIsHeld() {
        // showKeyboard with a style is the only call here that creates the editor; holdKeyboard is
        // set on it.
        call("showKeyboard", """{"inputId":1,"holdKeyboard":true,"style":{"width":100,"height":30}}""")
        // BACK on a held keyboard leaves it shown.
        back(1)
        assertTrue(keyboardShown)
        // No holdKeyboard, so BACK closes the keyboard.
        call("showKeyboard", """{"inputId":2,"style":{"width":100,"height":30}}""")
        back(2)
        assertFalse(keyboardShown)
    }
}
