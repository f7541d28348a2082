package com.syvonix.lib.applet.page.components.keyboard

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Measures the soft keyboard over [activity]'s window on each layout: the part of the screen's
 * content below the window's visible frame. Tells its observers each new height.
 */
class KeyboardHeightProvider(private val activity: Activity) : ViewTreeObserver.OnGlobalLayoutListener {

    private val content: View = activity.findViewById(android.R.id.content)
    private val observers = mutableListOf<KeyboardHeightListener>()
    var height = 0
        private set

    init {
        // Every layout pass of the content measures again, and observers hear only when the height
        // differs.
        content.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun addObserver(observer: KeyboardHeightListener) {
        // An observer added twice is still told each change once.
        if (observer !in observers) observers.add(observer)
    }

    fun removeObserver(observer: KeyboardHeightListener) {
        observers.remove(observer)
    }

    /**
     * Bottom of the screen's content in window coordinates; the keyboard height counts up from it.
     */
    fun contentBottom(): Int = IntArray(2).also { content.getLocationInWindow(it) }[1] + content.height

    override fun onGlobalLayout() {
        val frame = Rect().also { content.getWindowVisibleDisplayFrame(it) }
        // Never below 0. For example, content bottom 1920 and visible frame bottom 1200 give 720.
        onHeightMeasured((contentBottom() - frame.bottom).coerceAtLeast(0))
    }

    fun onHeightMeasured(height: Int) {
        // The same height again tells no one, so onHide comes once per closing.
        if (height == this.height) return
        this.height = height
        val orientation = activity.resources.configuration.orientation
        // A copy, so an observer may remove itself while being told.
        for (observer in observers.toList()) {
            observer.onKeyboardHeightChanged(height, orientation, orientation == Configuration.ORIENTATION_PORTRAIT)
            if (height == 0) observer.onHide()
        }
    }
}
