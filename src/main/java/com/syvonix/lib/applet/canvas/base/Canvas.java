package com.syvonix.lib.applet.canvas.base;

/**
 * A canvas the SDK keeps by id: both the manager's bitmap canvases and the on-screen ones are
 * registered under it in the one {@link com.syvonix.lib.applet.canvas.CanvasManager} of their screen.
 */
public interface Canvas {
    /**
     * Bitmap and on-screen canvases share one id space in their screen's manager.
     */
    String getCanvasId();
}
