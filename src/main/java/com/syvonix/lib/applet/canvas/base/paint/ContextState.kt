package com.syvonix.lib.applet.canvas.base.paint

/** The drawing state of a 2D context that save and restore keep: colours as ARGB ints. */
interface ContextState {
    var fillStyle: Int
    var strokeStyle: Int
    /**
     * Both are in logic units, which the canvas matrix scales to pixels.
     */
    var lineWidth: Float
    var fontSize: Float

    /** "top", "middle", "bottom" or "alphabetic" (the default). */
    var textBaseline: String
}
