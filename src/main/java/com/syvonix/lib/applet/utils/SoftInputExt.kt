package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * Hides the soft keyboard of this activity's window; a context that is not an activity has none.
 */
fun Context.hideSoftInput() {
    // With nothing focused, the decor view's token is used; a non-activity context returns here.
    val view = (this as? Activity)?.let { it.currentFocus ?: it.window.decorView } ?: return
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
}
