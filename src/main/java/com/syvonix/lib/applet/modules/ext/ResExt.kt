package com.syvonix.lib.applet.modules.ext

import android.content.Context

/** The SDK's own text for [resId], in the context's language. */
fun getLocalResString(context: Context, resId: Int): String = context.getString(resId)

/**
 * Both functions compile to a static getLocalResString(Context, int), so this one needs another
 * JVM name.
 */
@JvmName("getLocalResStringOf")
fun Context.getLocalResString(resId: Int): String = getLocalResString(this, resId)
