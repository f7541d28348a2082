package com.syvonix.lib.applet.canvas.image

import android.graphics.Bitmap

/** Pixels to put on a canvas. */
class CanvasImageData(val bitmap: Bitmap)
