/*
 * Provides a SurfaceView-backed drawing surface for a CanvasContext. The surface canvas is locked
 * lazily by getAndroidCanvas, which fills it white, scales it to logic units and saves a layer. It
 * stays locked until present() unwinds that layer, posts the frame and drops the reference, so the
 * next draw call locks a fresh frame. When the surface is created, a first frame is locked, the
 * context is marked ready and the frame is posted at once. The logic size follows each measure
 * pass in dp, and attaching or detaching the view registers or unregisters it with a
 * FinCanvasManager.
 */
package com.syvonix.lib.applet.canvas.onscreen

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.base.CanvasProvider
import com.syvonix.lib.applet.canvas.context.CanvasContext
import com.syvonix.lib.applet.modules.ext.pxToDp
import com.syvonix.lib.applet.utils.FloatSize
import com.syvonix.lib.applet.utils.Size

class OnscreenCanvas2D(
    context: Context,
    private val canvasId: String
) : SurfaceView(context), CanvasProvider {
    /**
     * Returned by getType.
     */
    private val contextType = "2d"

    /**
     * Only read by getScreenType; nothing in this class changes it from 0.
     */
    private var screenType: Int = 0

    /**
     * Non-null only while a frame is locked and not yet posted; null between frames.
     */
    private var canvas: Canvas? = null
    private val canvasContext = CanvasContext(this)
    /**
     * Holds 1x1 until the first measure pass or a setLogicSize call replaces it.
     */
    private val logicSize = FloatSize(1F, 1F)
    /**
     * Created on first use, which is the first attach to a window.
     */
    private val finCanvasManager: FinCanvasManager by lazy {
        FinCanvasManager(context)
    }

    init {
        holder.setFormat(PixelFormat.RGBA_8888)
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // The frame is locked before the context is marked ready, and posted right away,
                // so a new surface shows the white background before any drawing.
                getAndroidCanvas()
                getCanvasContext().setReady(true)
                present()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // do nothing
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // do nothing
            }
        })
    }

    override fun setLogicSize(width: Float, height: Float) {
        // The next onMeasure overwrites this with the measured size.
        getLogicSize().set(width, height)
    }

    override fun getAndroidCanvas(): Canvas {
        if (canvas == null) {
            // Locks once per frame; later calls return this same canvas until present() posts it.
            canvas = holder.lockCanvas()
            // Each newly locked frame starts filled white, so nothing from an earlier frame shows
            // through.
            canvas?.drawColor(Color.WHITE)
            // Each axis uses its own density, so drawing coordinates are in logic units (dp).
            canvas?.scale(getDensityX(), getDensityY())
            // Saving a layer gives present() a level to unwind to with restoreToCount, so clips
            // and transforms left by a frame do not carry over. With no bounds it covers the
            // whole surface at any density.
            canvas?.saveLayer(null, Paint())
        }
        return canvas!!
    }

    override fun getAndroidContext(): Context {
        return context
    }

    override fun getCanvasId(): String {
        return canvasId
    }

    override fun getPhysicalSize(): Size {
        // In pixels, taken from the view's own width and height, so it is 0 by 0 before layout.
        return Size(width, height)
    }

    override fun getScreenType(): Int {
        return screenType
    }

    fun getType(): String {
        return contextType
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        finCanvasManager.addCanvas(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        finCanvasManager.removeCanvas(this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Keeps the logic size equal to the measured view size in dp on every layout pass.
        getLogicSize().set(measuredWidth.pxToDp(getAndroidContext()), measuredHeight.pxToDp(getAndroidContext()))
    }

    override fun present() {
        // With no frame locked there is nothing to post, so the call does nothing.
        val canvas = canvas ?: return
        // Pops the saved layer and any saves above it, compositing the layer onto the surface
        // canvas before it is posted.
        canvas.restoreToCount(1)
        holder.unlockCanvasAndPost(canvas)
        // Clearing the reference makes the next getAndroidCanvas lock a new frame.
        this.canvas = null
    }

    override fun getCanvasContext(): CanvasContext {
        return canvasContext
    }

    override fun getLogicSize(): FloatSize {
        return logicSize
    }

    companion object
}
