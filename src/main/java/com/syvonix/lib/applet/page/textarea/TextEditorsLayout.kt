package com.syvonix.lib.applet.page.textarea

import android.content.Context
import android.widget.FrameLayout

/**
 * Holds a page's native editors over its web view, each placed by its margins.
 */
class TextEditorsLayout(context: Context) : FrameLayout(context)
