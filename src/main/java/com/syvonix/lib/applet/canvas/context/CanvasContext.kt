package com.syvonix.lib.applet.canvas.context

import com.syvonix.lib.applet.canvas.base.CanvasProvider
import com.syvonix.lib.applet.canvas.path.PathCanvasContext2D

/** The drawing side of one canvas: whether it can be drawn on yet, and its 2D context. */
class CanvasContext(provider: CanvasProvider) {
    /**
     * Starts false. The owner sets it once the canvas can be drawn on.
     */
    private var ready = false

    /**
     * Built on first use and then kept, so its state lasts across calls.
     */
    val context2D: CanvasContext2D by lazy { PathCanvasContext2D(provider, false) }

    fun isReady() = ready

    fun setReady(ready: Boolean) {
        this.ready = ready
    }
}
