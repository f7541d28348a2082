package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.net.URL
import kotlin.concurrent.thread

/**
 * Gets the result of an image load; it is called on the loading thread, not the main thread.
 */
abstract class DrawableCallback {
    abstract fun onLoadSuccess(r: Drawable)

    abstract fun onLoadFailure()
}

/**
 * Loads images from their address (a URL) on a thread of its own, so it may be
 * called on any thread.
 */
class ImageLoader private constructor(private val context: Context) {

    fun load(url: String, callback: DrawableCallback) {
        // Each call gets its own daemon thread, so a pending load does not keep the process from
        // ending.
        thread(isDaemon = true) {
            val bitmap = try {
                // use closes the stream whether decoding succeeds or throws.
                URL(url).openStream().use {
                    BitmapFactory.decodeStream(it)
                }
            } catch (e: Exception) {
                // Any failure, such as a bad URL or a network error, ends in onLoadFailure, as
                // does a stream that decodeStream cannot read as an image.
                null
            }
            // The callback runs on this loader thread; callers must move to the UI thread before
            // touching views.
            if (bitmap != null) callback.onLoadSuccess(BitmapDrawable(context.resources, bitmap)) else callback.onLoadFailure()
        }
    }

    companion object {
        @JvmStatic
        fun get(context: Context) = ImageLoader(context.applicationContext)
    }
}
