/*
 * Carries the measured width of a text in its paint's units.
 */
package com.syvonix.lib.applet.canvas.base.paint

class TextMetrics(val width: Float)
