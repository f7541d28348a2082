/*
 * Supplies the applet loading screen: it gives the base page two layout resources to inflate,
 * fills the loading layout with the applet's title and avatar, and fills the failure layout with
 * the error title and message.
 */
package com.example.app_stock

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Looper
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.imageloader.DrawableCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader

class CustomLoadingPage(context: Context) : IFinAppletLoadingPage(context) {

    override fun onLoadingFailure(title: String, msg: String) {
        failureLayout.findViewById<TextView>(R.id.tvLoadingFailedTitle).text = title
        failureLayout.findViewById<TextView>(R.id.tvLoadingFailedMsg).text = msg
    }

    override fun onLoadingFailure(msg: String) {

    }

    /**
     * The title is set at once, but the avatar arrives later through the asynchronous image loader
     * callback, so the avatar view is looked up only when a drawable is ready.
     */
    override fun onUpdate(appTitle: String, appAvatarUrl: String) {
        loadingLayout.findViewById<TextView>(R.id.tvTitle).text = appTitle

        ImageLoader.get(context).load(appAvatarUrl, object : DrawableCallback() {
            override fun onLoadSuccess(r: Drawable) {
                val ivAvatar = loadingLayout.findViewById<RoundedImageView>(R.id.ivAvatar)
                // The image may be delivered off the main thread
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    ivAvatar.setImageDrawable(r)
                } else {
                    // Off the main thread, the update is queued on the base page's handler instead
                    // of touching the view directly.
                    handler.post {
                        ivAvatar.setImageDrawable(r)
                    }
                }
            }

            override fun onLoadFailure() {
            }

        })

    }

    override fun getLoadingLayoutRes(): Int {
        return R.layout.loading_layout
    }

    override fun getFailureLayoutRes(): Int {
        return R.layout.loading_failure_layout
    }
}
