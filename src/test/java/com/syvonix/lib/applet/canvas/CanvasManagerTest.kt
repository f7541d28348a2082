/*
 * Drives CanvasManager, its offscreen canvases and OnscreenCanvas2D through Robolectric, reading
 * back what the 2D context drew. Depending on the graphics mode, results come from the legacy
 * shadow canvas's records or from real pixels. Offscreen canvases are created and looked up by id
 * through CanvasManager.obtain(activity), and their context2D draws onto getAndroidCanvas(), which
 * is backed by bitmap. On-screen canvases register while attached to a window and send frames
 * through their SurfaceHolder on present. PostingSurfaceView swaps in PostingHolder, so those
 * frames are kept for the test to read.
 */
package com.syvonix.lib.applet.canvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.FrameLayout
import com.syvonix.lib.applet.canvas.image.CanvasImage
import com.syvonix.lib.applet.canvas.onscreen.OnscreenCanvas2D
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowSurfaceView

@RunWith(RobolectricTestRunner::class)
class CanvasManagerTest {
    /**
     * The activity is built but not moved through its lifecycle; it serves as the context and
     * window manager for every test.
     */
    private val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java).get()

    @Test
    fun drawsOnACanvasKeptById() {
        val manager = CanvasManager.obtain(activity)
        // obtain returns one manager per activity, so a second call gives the same object.
        assertSame(manager, CanvasManager.obtain(activity))
        val canvas = manager.createCanvas("c1", 100, 50)
        assertSame(canvas, manager.getCanvas("c1"))
        val ctx = canvas.getCanvasContext().context2D
        ctx.fillStyle = Color.RED
        ctx.fillRect(10F, 5F, 20F, 10F)
        val shadow = shadowOf(canvas.getAndroidCanvas()) as ShadowLegacyCanvas
        val rect = shadow.getDrawnRect(0)
        // fillRect takes x, y, width and height, so (10, 5, 20, 10) becomes a rect with right edge
        // 30 and bottom edge 15.
        assertEquals(RectF(10F, 5F, 30F, 15F), rect.rect)
        assertEquals(Color.RED, rect.paint.color)
        // Removing by instance also frees the id c1.
        manager.removeCanvas(canvas)
        assertNull(manager.getCanvas("c1"))
    }

    @Test
    fun imagesStateAndImageData() {
        val canvas = CanvasManager.obtain(activity).createCanvas("c2", 40, 40)
        val ctx = canvas.getCanvasContext().context2D
        val shadow = shadowOf(canvas.getAndroidCanvas()) as ShadowLegacyCanvas
        // The source rectangle is clamped to the image.
        ctx.drawImage(CanvasImage(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)), 10, 0, 30, 30, 0, 0, 5, 5)
        // Asking for a 30 by 30 source at (10, 0) on a 20 by 20 image is clamped to left 10, top
        // 0, right 20, bottom 20.
        assertTrue(shadow.description, shadow.description.contains("Rect(10, 0 - 20, 20)"))
        // reset unwinds every save; restore at the base level is skipped.
        ctx.save()
        ctx.save()
        ctx.restore()
        // Two saves and one restore leave a save count of 2: the base level plus one.
        assertEquals(2, canvas.getAndroidCanvas().saveCount)
        ctx.reset()
        // After reset only the base level 1 remains, so the following restore has nothing to undo.
        assertEquals(1, canvas.getAndroidCanvas().saveCount)
        ctx.restore()
        // Image data copies the region of the canvas' bitmap.
        canvas.bitmap.setPixel(3, 4, Color.BLUE)
        // createImageData(2, 3, 4, 4) copies a 4 by 4 region starting at (2, 3), so canvas pixel
        // (3, 4) becomes (1, 1) in the copy.
        val data = ctx.createImageData(2, 3, 4, 4)
        assertEquals(Color.BLUE, data.bitmap.getPixel(1, 1))
        // A dirty rect of (1, 1, 2, 2) placed at (5, 5) draws a 2 by 2 piece at (6, 6).
        ctx.putImageData(data, 5, 5, 1, 1, 2, 2)
        assertTrue(shadow.description.contains("at (6,6) with height=2 and width=2"))
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun onscreenCanvasRegistersWhileAttached() {
        val view = OnscreenCanvas2D(activity, "screen")
        val page = FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(300, 150)) }
        // Adding the page to the window and idling the main looper attaches the view, which is
        // when it registers under its id.
        activity.windowManager.addView(page, WindowManager.LayoutParams())
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(view, FinCanvasManager(activity).getCanvas("screen"))
        assertEquals(listOf(100F, 50F), listOf(view.getLogicSize().width, view.getLogicSize().height))
        activity.windowManager.removeView(page)
        shadowOf(Looper.getMainLooper()).idle()
        // Removing the page detaches the view and unregisters it.
        assertNull(CanvasManager.obtain(activity).getCanvas("screen"))
    }

    @Test
    fun pathsTextClearAndTransforms() {
        val canvas = CanvasManager.obtain(activity).createCanvas("c3", 40, 40)
        val ctx = canvas.getCanvasContext().context2D
        val shadow = shadowOf(canvas.getAndroidCanvas()) as ShadowLegacyCanvas
        ctx.moveTo(1F, 2F)
        ctx.lineTo(9F, 2F)
        ctx.stroke()
        // The stroked line is drawn path 0, drawn with a stroking paint.
        assertEquals(Paint.Style.STROKE, shadow.getDrawnPathPaint(0).style)
        ctx.beginPath()
        ctx.arc(20F, 20F, 5F, 0F, (2 * Math.PI).toFloat(), false)
        ctx.fill()
        // A full circle of radius 5 around (20, 20) has bounds 15 to 25 on both axes; it is path 1
        // because the line was path 0.
        val bounds = RectF().also { shadow.getDrawnPath(1).computeBounds(it, true) }
        assertEquals(RectF(15F, 15F, 25F, 25F), bounds)
        ctx.textBaseline = "top"
        ctx.fillText("Hi", 5F, 10F)
        val text = shadow.getDrawnTextEvent(0)
        // With baseline top, the y passed to drawText moves down by the font ascent, which is
        // negative, so y is 10 minus the ascent.
        assertEquals(listOf("Hi", 5F, 10F - text.paint.fontMetrics.ascent), listOf(text.text, text.x, text.y))
        // Legacy graphics records neither clipRect nor drawColor with a mode: only the balance.
        ctx.clearRect(0F, 0F, 4F, 4F)
        // clearRect must leave the save count at its base of 1, so any save it makes is matched by
        // a restore.
        assertEquals(1, canvas.getAndroidCanvas().saveCount)
        ctx.translate(3F, 4F)
        canvas.getAndroidCanvas().drawBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0F, 0F, null)
        // A bitmap drawn straight on the Android canvas after translate(3, 4) is recorded at (3,
        // 4), showing the context's transform lives on that canvas.
        assertTrue(shadow.description.endsWith("at (3,4)"))
    }

    @Test
    @Config(shadows = [PostingSurfaceView::class])
    fun framesReachTheSurfaceWhenPresented() {
        val view = OnscreenCanvas2D(activity, "s2")
        activity.windowManager.addView(FrameLayout(activity).apply { addView(view, 30, 20) }, WindowManager.LayoutParams())
        shadowOf(Looper.getMainLooper()).idle()
        val holder = view.holder as PostingHolder
        // surfaceCreated is sent by hand to each registered callback so the view can start drawing
        // to the holder.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        // A restore with nothing saved is skipped, as on a bitmap canvas.
        view.getCanvasContext().context2D.restore()
        view.getCanvasContext().context2D.fillRect(1F, 2F, 3F, 4F)
        // Each present posts one frame, so two calls give two posted canvases. The second frame
        // still holds the rect at (1, 2) with size 3 by 4, ending at (4, 6).
        view.present()
        view.present()
        assertEquals(2, holder.posted.size)
        val drawn = (shadowOf(holder.posted[1]) as ShadowLegacyCanvas).getDrawnRect(0)
        assertEquals(RectF(1F, 2F, 4F, 6F), drawn.rect)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [PostingSurfaceView::class])
    fun transformsPlaceDrawingAsA2DCanvasAtEachDensity() {
        // Each pair is (x density, y density). The 120 by 60 bitmap gets a logic size of 120/dx by
        // 60/dy, and at converts logic coordinates to pixels.
        for ((dx, dy) in listOf(1F to 1F, 2F to 2F, 3F to 1.5F)) {
            val canvas = CanvasManager.obtain(activity).createCanvas("d$dx", 120, 60)
            canvas.setLogicSize(120 / dx, 60 / dy)
            fun at(x: Float, y: Float) = canvas.bitmap.getPixel((x * dx).toInt(), (y * dy).toInt())
            val ctx = canvas.getCanvasContext().context2D
            ctx.fillStyle = Color.RED
            // transform(a, b, c, d, e, f) multiplies by [a c e; b d f]: the translation is not scaled.
            ctx.transform(2F, 0F, 0F, 2F, 10F, 10F)
            ctx.fillRect(0F, 0F, 5F, 5F)
            // With scale 2 and offset 10, the 5 by 5 rect covers 10 to 20 in logic units: 10.5 and
            // 19.5 are red, while 25 stays untouched at 0.
            assertEquals(listOf(Color.RED, Color.RED, 0), listOf(at(10.5F, 10.5F), at(19.5F, 19.5F), at(25F, 25F)))
            // setTransform: y' = b*x + d*y + f, so (10..12, 0..2) lands at x 20..24, y 5..8.
            ctx.fillStyle = Color.BLUE
            ctx.setTransform(2F, 0.5F, 0F, 1F, 0F, 0F)
            ctx.fillRect(10F, 0F, 2F, 2F)
            // At x 22, x is 11 before the transform, so y spans 5.5 to 7.5. That puts 6.5 inside
            // the rect and 12 below it.
            assertEquals(listOf(Color.BLUE, 0), listOf(at(22F, 6.5F), at(22F, 12F)))
        }
        // At a density below 1 the on-screen canvas' layer still covers the whole surface.
        val view = OnscreenCanvas2D(activity, "ldpi")
        activity.windowManager.addView(FrameLayout(activity).apply { addView(view, 30, 20) }, WindowManager.LayoutParams())
        shadowOf(Looper.getMainLooper()).idle()
        view.setLogicSize(40F, 20F / 0.75F)
        view.getCanvasContext().context2D.fillRect(0F, 0F, 40F, 26F)
        view.present()
        // Pixel (29, 10) is the last column of the frame, so the fill reaching it shows the layer
        // spans the full width.
        assertEquals(Color.BLACK, (view.holder as PostingHolder).bitmaps.last().getPixel(29, 10))
        // At densities 3 x 1.5 drawing after a reset is still in logic units, and an unmatched
        // restore after it is skipped on that frame and the next.
        view.setLogicSize(10F, 20F / 1.5F)
        val ctx = view.getCanvasContext().context2D
        ctx.fillStyle = Color.RED
        ctx.save()
        ctx.translate(3F, 3F)
        ctx.reset()
        ctx.fillRect(8F, 8F, 1F, 2F)
        ctx.restore()
        view.present()
        val frame = (view.holder as PostingHolder).bitmaps.last()
        // The rect at (8, 8) with size 1 by 2 lands at pixels x 24 to 27 and y 12 to 15, so (25,
        // 13) is covered and (8, 9) is not. reset also restores the default fill, so the rect is
        // black rather than red, and the translate before reset is dropped.
        assertEquals(listOf(Color.BLACK, Color.WHITE), listOf(frame.getPixel(25, 13), frame.getPixel(8, 9)))
        ctx.restore()
        ctx.fillRect(0F, 0F, 1F, 1F)
        view.present()
        // The second unmatched restore is skipped as well, so the 1 by 1 rect at the origin covers
        // pixels x 0 to 3 and y 0 to 1.5, which includes (2, 0).
        assertEquals(Color.BLACK, (view.holder as PostingHolder).bitmaps.last().getPixel(2, 0))
    }
}

/**
 * Every lockCanvas hands out a new 30 by 20 bitmap recorded in bitmaps, and every posted canvas is
 * recorded in posted, so frames can be checked in the order presented.
 */
class PostingHolder : ShadowSurfaceView.FakeSurfaceHolder() {
    val posted = mutableListOf<Canvas>()
    val bitmaps = mutableListOf<Bitmap>()
    override fun lockCanvas() = Canvas(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).also { bitmaps += it })
    override fun unlockCanvasAndPost(canvas: Canvas) { posted += canvas }
}

@Implements(SurfaceView::class)
class PostingSurfaceView : ShadowSurfaceView() {
    private val holder = PostingHolder()
    @Implementation
    override fun getHolder() = holder
}
