/*
 * Carries out 2D context calls by drawing straight onto the provider's Android canvas, fetched
 * again on each call. Path calls append to currentPath; fill, stroke and clip consume it, while
 * paint state is delegated to CanvasPaint through ContextState. save and restore keep three stacks
 * in step: the canvas save stack, the paint's own stack and pathStack. Angles come in radians and
 * are turned into the degrees Android expects. A few scratch objects are reused across calls
 * instead of being allocated for each one.
 */
package com.syvonix.lib.applet.canvas.path

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import com.syvonix.lib.applet.canvas.base.CanvasProvider
import com.syvonix.lib.applet.canvas.base.paint.CanvasPaint
import com.syvonix.lib.applet.canvas.base.paint.ContextState
import com.syvonix.lib.applet.canvas.base.paint.TextMetrics
import com.syvonix.lib.applet.canvas.base.path.CanvasPath
import com.syvonix.lib.applet.canvas.context.CanvasContext2D
import com.syvonix.lib.applet.canvas.image.CanvasImage
import com.syvonix.lib.applet.canvas.image.CanvasImageData
import com.syvonix.lib.applet.canvas.impl.CanvasImpl
import org.json.JSONObject
import java.util.Stack
import kotlin.math.min

class PathCanvasContext2D(
    private val provider: CanvasProvider,
    private val paintShared: Boolean,
    private val paint: CanvasPaint = CanvasPaint()
) : CanvasContext2D, ContextState by paint {
    /**
     * Each read goes to the provider; for an on-screen provider that locks a frame if none is
     * locked.
     */
    private val androidCanvas
        get() = provider.getAndroidCanvas()

    private var currentPath = CanvasPath()
    /**
     * Holds the paths set aside by save, restored in reverse order.
     */
    private var pathStack = Stack<CanvasPath>()
    /**
     * Scratch oval bounds, reset by every arc call.
     */
    private val pathBounds = RectF()

    override fun beginPath() {
        // Clears the path in place instead of allocating a new one.
        currentPath.reset()
    }

    override fun save() {
        drawOnCanvas {
            it.save()
            paint.save()
            // The path built so far moves onto the stack and drawing continues with an empty one:
            // moveTo, save, lineTo puts the lineTo in the new path, and the earlier path returns
            // only on restore.
            pathStack.push(currentPath)
            currentPath = CanvasPath()
        }
    }

    override fun clip() {
        // Intersects with the current clip; it lasts until the matching restore.
        androidCanvas.clipPath(currentPath)
    }

    override fun reset() {
        drawOnCanvas {
            // Unwinds every saved level at once, and the paint and path stacks with it, so the
            // three stay in step.
            it.restoreToCount(1)
            // currentPath itself is left as it is; only the stacks are cleared.
            paint.reset()
            pathStack.clear()
        }
    }

    override fun clearRect(x: Float, y: Float, width: Float, height: Float) {
        drawOnCanvas {
            // The save and restore confine the rectangle clip to this call.
            it.save()
            it.clipRect(x, y, x + width, y + height)
            // CLEAR mode sets the clipped pixels to transparent whatever the paint state, under
            // the current transform.
            it.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            it.restore()
        }
    }

    override fun fill() {
        drawOnCanvas {
            it.drawPath(currentPath, paint.fillPaint())
        }
    }

    override fun restore() {
        drawOnCanvas {
            // With nothing saved (save count 1 is the canvas base level, and an on-screen canvas
            // has its layer above it) restoring would throw, and the paint and path stacks are
            // kept in step by skipping all three.
            if (it.saveCount <= 1 || pathStack.isEmpty()) return@drawOnCanvas
            it.restore()
            paint.restore()
            currentPath = pathStack.pop()
        }
    }

    override fun callNative(params: JSONObject): String {
        // Kept only to satisfy the interface.
        throw UnsupportedOperationException("Do not call this method. This method only available in WebCanvasContext2D")
    }

    override fun stroke() {
        drawOnCanvas {
            it.drawPath(currentPath, paint.strokePaint())
        }
    }

    override fun strokeRect(x: Float, y: Float, width: Float, height: Float) {
        drawOnCanvas {
            it.drawRect(x, y, x + width, y + height, paint.strokePaint())
        }
    }

    override fun fillText(text: String, x: Float, y: Float) {
        drawOnCanvas {
            it.drawText(text, x, paint.textY(y), paint.fillPaint())
        }
    }

    override fun bezierCurveTo(cp1x: Float, cp1y: Float, cp2x: Float, cp2y: Float, x: Float, y: Float) {
        currentPath.cubicTo(cp1x, cp1y, cp2x, cp2y, x, y)
    }

    override fun lineTo(x: Float, y: Float) {
        currentPath.lineTo(x, y)
    }

    override fun fillRect(x: Float, y: Float, width: Float, height: Float) {
        drawOnCanvas {
            it.drawRect(x, y, x + width, y + height, paint.fillPaint())
        }
    }

    override fun moveTo(x: Float, y: Float) {
        currentPath.moveTo(x, y)
    }

    override fun translate(x: Float, y: Float) {
        drawOnCanvas {
            it.translate(x, y)
        }
    }

    override fun quadraticCurveTo(cpx: Float, cpy: Float, x: Float, y: Float) {
        currentPath.quadTo(cpx, cpy, x, y)
    }

    override fun strokeText(text: String, x: Float, y: Float) {
        drawOnCanvas {
            it.drawText(text, x, paint.textY(y), paint.strokePaint())
        }
    }

    override fun addRect(x: Float, y: Float, width: Float, height: Float) {
        // The rectangle is built in tempPath and then appended, so it joins the current path
        // without replacing it.
        addPath {
            it.rect(x, y, width, height)
        }
    }

    override fun arc(x: Float, y: Float, radius: Float, startAngle: Float, endAngle: Float, anticlockwise: Boolean) {
        // startAngle 弧度值，<Number> 经过x轴，y坐标轴方向顺时针画圆的开始弧度。
        // EndAngle 弧度值，<Number> 经过x轴，y坐标轴方向顺时针画圆的结束弧度。
        // Android 使用角度定位
        val startA = (startAngle / Math.PI * 180).toFloat()
        val endA = (endAngle / Math.PI * 180).toFloat()
        pathBounds.set(x - radius, y - radius, x + radius, y + radius)
        val sweepAngle = endA - startA
        // A sweep that is a nonzero multiple of 360 is drawn as two half-turn arcs; its sign alone
        // sets the direction, so anticlockwise is not consulted here.
        if (sweepAngle != 0F && sweepAngle % 360 == 0F) {
            val arcAngle = if (sweepAngle < 0) -180F else 180F
            currentPath.arcTo(pathBounds, startA, arcAngle)
            currentPath.arcTo(pathBounds, startA + arcAngle, arcAngle)
        } else {
            // For startAngle 0 and endAngle π/2 the sweep is about 90; clockwise keeps 90, while
            // anticlockwise turns it into about -270, going the other way round the circle.
            currentPath.arcTo(
                pathBounds,
                startA, if (anticlockwise) {
                    if (endA > startA) {
                        sweepAngle - 360
                    } else {
                        sweepAngle
                    }
                } else {
                    // Going clockwise from 270 to 90 degrees gives -180 + 360 = 180.
                    if (endA < startA) {
                        sweepAngle + 360
                    } else {
                        sweepAngle
                    }
                }
            )
        }
    }

    override fun setTransform(scaleX: Float, skewY: Float, skewX: Float, scaleY: Float, translateX: Float, translateY: Float) {
        // Fills the matrix row by row as scaleX, skewX, translateX / skewY, scaleY, translateY /
        // 0, 0, 1. This replaces the whole canvas matrix, dropping any earlier translate, rotate
        // or scale.
        matrix.setValues(floatArrayOf(scaleX, skewX, translateX, skewY, scaleY, translateY, 0F, 0F, 1F))
        // Each axis is then multiplied by its density, so the caller's values stay in dp as with
        // the base scale.
        matrix.postScale(provider.getDensityX(), provider.getDensityY())
        androidCanvas.setMatrix(matrix)
    }

    override fun ellipse(x: Float, y: Float, radiusX: Float, radiusY: Float, rotation: Float) {
        currentPath.ellipse(x, y, radiusX, radiusY, rotation)
    }

    override fun closePath() {
        currentPath.close()
    }

    override fun rotate(angle: Float) {
        drawOnCanvas {
            // Radians to degrees, so π/2 becomes about 90.
            val degree = (angle / Math.PI * 180).toFloat()
            it.rotate(degree)
        }
    }

    private fun drawOnCanvas(f: (Canvas) -> Unit) {
        // Every drawing call goes through here, so each one works on whatever canvas the provider
        // currently returns.
        f(androidCanvas)
    }

    private fun addPath(f: (CanvasPath) -> Unit) {
        // Cleared first so shapes from an earlier call are not appended again.
        tempPath.reset()
        val oldPath = currentPath
        f(tempPath)
        oldPath.addPath(tempPath)
    }

    override fun scale(x: Float, y: Float) {
        drawOnCanvas {
            it.scale(x, y)
        }
    }

    /**
     * Reused by setTransform; transform builds its own matrix.
     */
    private val matrix = Matrix()

    override fun transform(
        scaleX: Float, skewY: Float, skewX: Float, scaleY: Float,
        translateX: Float, translateY: Float
    ) {
        // Multiplies the current matrix by the new one, so the new transform applies in local
        // coordinates on top of what is already set.
        androidCanvas.concat(Matrix().apply {
            // Same row order as in setTransform.
            setValues(floatArrayOf(scaleX, skewX, translateX, skewY, scaleY, translateY, 0F, 0F, 1F))
        })
    }

    override fun drawImage(
        image: CanvasImage, sx: Int, sy: Int, sw: Int, sh: Int,
        dx: Int, dy: Int, dw: Int, dh: Int
    ) {
        drawOnCanvas {
            // With no bitmap the call draws nothing.
            image.bitmap?.run {
                // Only the right and bottom edges are clamped to the image; for sx 50, sw 100 and
                // an image 120 wide, the right edge becomes 120.
                srcRect.set(
                    sx, sy,
                    min(sw + sx, image.width),
                    min(sy + sh, image.height)
                )
                // The destination can differ in size from the source, so the bitmap is scaled to
                // fit it.
                destRect.set(dx, dy, dx + dw, dy + dh)
                it.drawBitmap(this, srcRect, destRect, paint.imagePaint())
            }
        }
    }

    override fun createImageData(x: Int, y: Int, width: Int, height: Int): CanvasImageData {
        // A copy of the region where the canvas keeps a bitmap; a surface can't be read back, so
        // there the data starts transparent.
        val source = (provider as? CanvasImpl)?.bitmap
        return CanvasImageData(
            if (source != null) Bitmap.createBitmap(source, x, y, width, height).copy(Bitmap.Config.ARGB_8888, true)
            else Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        )
    }

    override fun measureText(text: String): TextMetrics {
        return paint.measureText(text)
    }

    override fun putImageData(
        imageData: CanvasImageData, dx: Int, dy: Int, dirtyX: Int, dirtyY: Int,
        dirtyWidth: Int, dirtyHeight: Int
    ) {
        // The dirty region is picked out of the image and placed at the same offset from dx, dy.
        // With dx 10, dirtyX 5 and dirtyWidth 20, source columns 5 to 25 land at 15 to 35, one to
        // one.
        srcRect.set(
            dirtyX, dirtyY, dirtyX + dirtyWidth,
            dirtyY + dirtyHeight
        )
        destRect.set(
            dx + dirtyX, dy + dirtyY, dx + dirtyWidth + dirtyX,
            dy + dirtyHeight + dirtyY
        )
        // Drawn through the canvas's current transform and clip.
        androidCanvas.drawBitmap(imageData.bitmap, srcRect, destRect, paint.imagePaint())
    }

    /**
     * Scratch objects shared by addPath, drawImage and putImageData, overwritten on every call.
     */
    private val tempPath = CanvasPath()
    private val srcRect = Rect()
    private val destRect = Rect()

    companion object
}
