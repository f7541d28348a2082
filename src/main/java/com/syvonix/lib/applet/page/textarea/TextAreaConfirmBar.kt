/*
 * A bottom bar with a completion button that is inflated from a layout into itself. Tapping the
 * button calls the callback's onConfirm and then hides the soft keyboard. setBottomOffset picks a
 * dark or light background and places the bar by setting its bottom margin, so the bar must
 * already sit in a FrameLayout before it is called. Child views are looked up once and cached, and
 * the callback is dropped when the bar leaves the window.
 */
package com.syvonix.lib.applet.page.textarea

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.page.components.keyboard.KeyboardHeightListener
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.utils.hideSoftInput

class TextAreaConfirmBar constructor(
    context: Context,
    attrs: AttributeSet? = null)
    : FrameLayout(context, attrs),
        KeyboardHeightListener {

    var callback: ConfirmBarCallback? = null

    /**
     * Maps view ids to child views. It is created on the first getChildView call, so repeat
     * lookups skip findViewById.
     */
    private var viewCache: HashMap<Int, View>? = null

    interface ConfirmBarCallback {
        fun onConfirm()
        fun getBarHeight(): Int
    }

    init {
        // The layout is inflated into this view itself, so the ids used by getChildView below
        // already exist.
        LayoutInflater.from(context).inflate(R.layout.fin_applet_text_area_confirm_bar, this)
        getChildView<TextView>(R.id.tvComplete).setOnClickListener {
            callback?.onConfirm()
            context.hideSoftInput()
        }
    }

    override fun onHide() {
    }

    fun setBottomOffset(offset: Int) {
        val uiConfig = FinAppEnv.finAppConfig.uiConfig
        val isDarkMode = TextUtils.equals(ThemeModeUtil.getCurrentThemeMode(context), "dark")
        // The dark selector is used only when a UI config exists, it enables auto-adapting, and
        // the current theme mode equals "dark". Every other case gets the light selector.
        if (uiConfig != null && uiConfig.isAutoAdaptDarkMode && isDarkMode) {
            getChildView<FrameLayout>(R.id.flRoot).setBackgroundResource(R.drawable.fin_applet_selector_text_area_confirm_bar_dark)
        } else {
            getChildView<FrameLayout>(R.id.flRoot).setBackgroundResource(R.drawable.fin_applet_selector_text_area_confirm_bar_light)
        }
        // With offset 800 and a bar height of 120, the bottom margin becomes 680. Without a
        // callback the height counts as 0, so the margin is the whole offset.
        val barHeight = callback?.getBarHeight() ?: 0
        (layoutParams as FrameLayout.LayoutParams).bottomMargin = offset - barHeight
        requestLayout()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After detach a tap confirms nothing, and setBottomOffset treats the bar height as 0.
        callback = null
    }

    @Suppress("UNCHECKED_CAST")
    protected fun <T : View> getChildView(id: Int): T {
        val cache = viewCache ?: HashMap<Int, View>().also {
            viewCache = it
        }
        val view = cache[id] ?: findViewById<T>(id).also {
            cache[id] = it
        }
        return view as T
    }
}
