package com.syvonix.lib.applet.canvas.base.path

import android.graphics.Matrix
import android.graphics.Path

/** An Android path with the web canvas' shapes. */
class CanvasPath : Path() {
    fun rect(x: Float, y: Float, width: Float, height: Float) {
        // Uses the web API's width and height form, so the rect spans from (x, y) to (x + width, y
        // + height).
        addRect(x, y, x + width, y + height, Path.Direction.CW)
    }

    /** An ellipse centred on ([x], [y]), turned by [rotation] radians. */
    fun ellipse(x: Float, y: Float, radiusX: Float, radiusY: Float, rotation: Float) {
        val oval = Path().apply { addOval(x - radiusX, y - radiusY, x + radiusX, y + radiusY, Path.Direction.CW) }
        // setRotate takes degrees, so the radians are converted. The pivot is the centre, so π/2
        // turns the ellipse a quarter turn about (x, y).
        addPath(oval, Matrix().apply { setRotate(Math.toDegrees(rotation.toDouble()).toFloat(), x, y) })
    }
}
