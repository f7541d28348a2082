package com.syvonix.lib.applet.canvas.image

import android.graphics.Bitmap

/** An image to draw; without a bitmap (not loaded) nothing is drawn. */
class CanvasImage(var bitmap: Bitmap?) {
    /**
     * Zero while there is no bitmap, so sizes can be read before the image loads.
     */
    val width get() = bitmap?.width ?: 0
    val height get() = bitmap?.height ?: 0
}
