package com.syvonix.lib.applet.canvas

import android.content.Context
import com.syvonix.lib.applet.main.FinAppHomeActivity

/** The canvas registry of an applet screen: its one [CanvasManager]. */
typealias FinCanvasManager = CanvasManager

/** The registry of the applet screen [context] belongs to. */
@Suppress("FunctionName")
fun FinCanvasManager(context: Context) = CanvasManager.obtain(context as FinAppHomeActivity)
