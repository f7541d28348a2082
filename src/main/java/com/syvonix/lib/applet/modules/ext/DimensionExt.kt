package com.syvonix.lib.applet.modules.ext

import android.content.Context

/**
 * Converts [dp] to whole pixels with this context's density, rounded.
 */
fun Context.dp2px(dp: Number): Int = Math.round(dp.toFloat() * resources.displayMetrics.density)

/**
 * Converts these pixels to dp with [context]'s density.
 */
fun Int.pxToDp(context: Context): Float = this / context.resources.displayMetrics.density
