/*
 * Holds the current drawing state as plain fields and builds a new Android Paint from them on each
 * call, so a state change shows in the next paint asked for. save pushes a copy of the five
 * fields, restore pops it back over them, and reset returns to the defaults and drops every saved
 * level.
 */
package com.syvonix.lib.applet.canvas.base.paint

import android.graphics.Color
import android.graphics.Paint
import java.util.Stack

/** The state of a 2D context with its saved levels, and the Android paints made from it. */
class CanvasPaint : ContextState {
    override var fillStyle = Color.BLACK
    override var strokeStyle = Color.BLACK
    override var lineWidth = 1F
    override var fontSize = 10F
    override var textBaseline = "alphabetic"

    private val saved = Stack<ContextState>()

    private fun copyFrom(state: ContextState) {
        fillStyle = state.fillStyle
        strokeStyle = state.strokeStyle
        lineWidth = state.lineWidth
        fontSize = state.fontSize
        textBaseline = state.textBaseline
    }

    fun save() {
        saved.push(CanvasPaint().also { it.copyFrom(this) })
    }

    fun restore() {
        // Stack.pop throws EmptyStackException when restore comes without a matching save.
        copyFrom(saved.pop())
    }

    fun reset() {
        copyFrom(CanvasPaint())
        saved.clear()
    }

    fun fillPaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = fillStyle
        textSize = fontSize
    }

    fun strokePaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = strokeStyle
        strokeWidth = lineWidth
        textSize = fontSize
    }

    fun imagePaint() = Paint(Paint.FILTER_BITMAP_FLAG)

    /** The baseline to draw text at so that [y] sits where [textBaseline] says. */
    fun textY(y: Float): Float {
        // Ascent is negative in Android font metrics, so for "top" y minus ascent moves the
        // baseline down: with ascent -9 and y 0, the text is drawn at 9.
        val metrics = fillPaint().fontMetrics
        return when (textBaseline) {
            "top" -> y - metrics.ascent
            "middle" -> y - (metrics.ascent + metrics.descent) / 2
            "bottom" -> y - metrics.descent
            else -> y
        }
    }

    /**
     * Measured with the fill paint, so the width follows the current fontSize.
     */
    fun measureText(text: String) = TextMetrics(fillPaint().measureText(text))
}
