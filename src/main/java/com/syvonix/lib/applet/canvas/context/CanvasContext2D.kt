/*
 * Declares every call an applet's 2D context can make: path building, filling and stroking, text,
 * the save stack, transforms, images, pixel data and a raw JSON entry. It extends ContextState, so
 * styles and font are read and set as properties of the same object that takes the calls.
 */
package com.syvonix.lib.applet.canvas.context

import com.syvonix.lib.applet.canvas.base.paint.ContextState
import com.syvonix.lib.applet.canvas.base.paint.TextMetrics
import com.syvonix.lib.applet.canvas.image.CanvasImage
import com.syvonix.lib.applet.canvas.image.CanvasImageData
import org.json.JSONObject

/** The state and calls of a web canvas 2D context; angles are in radians. */
interface CanvasContext2D : ContextState {
    fun beginPath()
    fun closePath()
    fun moveTo(x: Float, y: Float)
    fun lineTo(x: Float, y: Float)
    fun bezierCurveTo(cp1x: Float, cp1y: Float, cp2x: Float, cp2y: Float, x: Float, y: Float)
    fun quadraticCurveTo(cpx: Float, cpy: Float, x: Float, y: Float)
    /**
     * The arc runs from startAngle to endAngle around (x, y), clockwise unless anticlockwise is
     * set.
     */
    fun arc(x: Float, y: Float, radius: Float, startAngle: Float, endAngle: Float, anticlockwise: Boolean)
    fun ellipse(x: Float, y: Float, radiusX: Float, radiusY: Float, rotation: Float)
    fun addRect(x: Float, y: Float, width: Float, height: Float)
    fun fill()
    fun stroke()
    fun clip()
    fun fillRect(x: Float, y: Float, width: Float, height: Float)
    fun strokeRect(x: Float, y: Float, width: Float, height: Float)
    fun clearRect(x: Float, y: Float, width: Float, height: Float)
    fun fillText(text: String, x: Float, y: Float)
    fun strokeText(text: String, x: Float, y: Float)
    fun measureText(text: String): TextMetrics
    fun save()
    fun restore()
    fun reset()
    fun translate(x: Float, y: Float)
    fun rotate(angle: Float)
    fun scale(x: Float, y: Float)
    /**
     * The six numbers are the web canvas matrix terms a to f in that order; transform multiplies
     * them into the current matrix, while setTransform replaces it.
     */
    fun transform(scaleX: Float, skewY: Float, skewX: Float, scaleY: Float, translateX: Float, translateY: Float)
    fun setTransform(scaleX: Float, skewY: Float, skewX: Float, scaleY: Float, translateX: Float, translateY: Float)
    /**
     * Copies the source rectangle sx, sy, sw, sh of image into the destination rectangle dx, dy,
     * dw, dh, scaling when the sizes differ.
     */
    fun drawImage(image: CanvasImage, sx: Int, sy: Int, sw: Int, sh: Int, dx: Int, dy: Int, dw: Int, dh: Int)
    fun createImageData(x: Int, y: Int, width: Int, height: Int): CanvasImageData
    /**
     * Only the dirty rectangle of imageData is put, placed at offset dx, dy.
     */
    fun putImageData(
        imageData: CanvasImageData, dx: Int, dy: Int, dirtyX: Int, dirtyY: Int, dirtyWidth: Int, dirtyHeight: Int
    )
    /**
     * Takes a call as a JSON object and returns its result as a string.
     */
    fun callNative(params: JSONObject): String
}
