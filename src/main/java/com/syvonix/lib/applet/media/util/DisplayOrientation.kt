package com.syvonix.lib.applet.media.util

import android.hardware.Camera
import android.view.Display

@Suppress("DEPRECATION")
object DisplayOrientation {
    /**
     * The degrees for `Camera.setDisplayOrientation` that show the preview of [cameraId] upright on
     * [display]: its mounting less the display's rotation, mirrored for a front camera.
     */
    fun calculate(display: Display, cameraId: Int): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        // Rotation is 0 to 3. For example, a front camera at 270 on a display at 90: (360 - 0) %
        // 360 = 0.
        val degrees = display.rotation * 90
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (360 - (info.orientation + degrees) % 360) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
    }
}
