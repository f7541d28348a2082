/*
 * Integer and float width-height pairs; a FloatSize is reset in place by set.
 */
package com.syvonix.lib.applet.utils

data class Size(val width: Int, val height: Int)

data class FloatSize(var width: Float, var height: Float) {
    fun set(width: Float, height: Float) {
        this.width = width
        this.height = height
    }
}
