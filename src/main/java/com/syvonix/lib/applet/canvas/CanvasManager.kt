/*
 * Keeps one manager per FinAppHomeActivity, through a FinAppHomeActivityScope, that maps canvas
 * ids to Canvas objects so a canvas can be looked up and reused by its id. createCanvas builds a
 * CanvasImpl and registers it right away.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.base.Canvas
import com.syvonix.lib.applet.canvas.impl.CanvasImpl
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.FinAppHomeActivityScope
import com.syvonix.lib.applet.utils.Size
import java.util.HashMap

/**
 *  Canvas 管理器
 *  1. 管理 canvas id 和 canvas 对象的映射关系
 *  2. 方便对 canvas 对象复用
 */
class CanvasManager private constructor(private val activity: FinAppHomeActivity) {

    /**
     *  Canvas id 与 Canvas 的映射表
     */
    private val canvas2dMap: HashMap<String, Canvas> by lazy { hashMapOf<String, Canvas>() }

    val enabled = true

    fun getCanvas(canvasId: String): Canvas? {
        return canvas2dMap[canvasId]
    }

    /**
     * Removes whatever is registered under this canvas's id, even if that is a different object.
     */
    fun removeCanvas(canvas: Canvas) {
        canvas2dMap.remove(canvas.canvasId)
    }

    fun createCanvas(canvasId: String, width: Int, height: Int): CanvasImpl {
        return CanvasImpl(
            activity, canvasId, Size(width = width, height = height)
        ).apply {
            addCanvas(this)
        }
    }

    /**
     * 注册一个 Canvas
     */
    fun addCanvas(canvas: Canvas) {
        // A second canvas with the same id replaces the first one.
        canvas2dMap[canvas.canvasId] = canvas
    }

    companion object {
        private val scope: FinAppHomeActivityScope<CanvasManager> by lazy { FinAppHomeActivityScope<CanvasManager>() }

        fun obtain(activity: FinAppHomeActivity): CanvasManager {
            return scope.getOrCreate(activity) { CanvasManager(it) }
        }
    }
}
