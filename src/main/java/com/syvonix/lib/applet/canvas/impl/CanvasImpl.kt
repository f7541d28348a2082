/*
 * An offscreen canvas: the 2D context draws straight into its bitmap through androidCanvas. Logic
 * units become pixels only through the matrix that setLogicSize installs.
 */
package com.syvonix.lib.applet.canvas.impl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import com.syvonix.lib.applet.canvas.base.CanvasProvider
import com.syvonix.lib.applet.canvas.context.CanvasContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.FloatSize
import com.syvonix.lib.applet.utils.Size

/**
 * A canvas of [size] pixels that draws into its own [bitmap]; its logic size starts equal to it.
 */
class CanvasImpl(
    private val activity: FinAppHomeActivity,
    private val canvasId: String,
    private val size: Size
) : CanvasProvider {
    val bitmap: Bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
    private val androidCanvas = Canvas(bitmap)
    /**
     * A mutable FloatSize changed in place by setLogicSize, so getLogicSize always returns this
     * same object.
     */
    private val logicSize = FloatSize(size.width.toFloat(), size.height.toFloat())
    /**
     * Marked ready at construction, since the bitmap and Android canvas above already exist.
     */
    private val canvasContext = CanvasContext(this).apply { setReady(true) }

    override fun getCanvasId() = canvasId

    override fun getAndroidCanvas() = androidCanvas

    override fun getAndroidContext(): Context = activity

    override fun getPhysicalSize() = size

    override fun getLogicSize() = logicSize

    override fun setLogicSize(width: Float, height: Float) {
        logicSize.set(width, height)
        // The matrix must be set after logicSize, because the densities read it: a 200x100 bitmap
        // given logic size 100x50 gets densities 2 and 2, so logic point (10, 10) lands on pixel
        // (20, 20).
        androidCanvas.setMatrix(Matrix().apply { setScale(getDensityX(), getDensityY()) })
    }

    override fun getScreenType() = 0

    override fun getCanvasContext() = canvasContext

    /** The bitmap already holds what was drawn. */
    override fun present() {}
}
