package com.syvonix.lib.applet.canvas.base

import android.content.Context
import com.syvonix.lib.applet.canvas.context.CanvasContext
import com.syvonix.lib.applet.utils.FloatSize
import com.syvonix.lib.applet.utils.Size

/**
 * A canvas that gives an Android canvas to draw on. Drawing is in logic units; the densities are
 * how many physical pixels one logic unit takes on each axis.
 */
interface CanvasProvider : Canvas {
    fun getAndroidCanvas(): android.graphics.Canvas

    fun getAndroidContext(): Context

    fun getPhysicalSize(): Size

    fun getLogicSize(): FloatSize

    fun setLogicSize(width: Float, height: Float)

    fun getScreenType(): Int

    fun getCanvasContext(): CanvasContext

    /** Hands what was drawn since the last call to its output. */
    fun present()

    /**
     * For example, a 1080-pixel width over a logic width of 360 gives 3. A zero logic width gives
     * Infinity or NaN.
     */
    fun getDensityX(): Float = getPhysicalSize().width / getLogicSize().width

    fun getDensityY(): Float = getPhysicalSize().height / getLogicSize().height
}
