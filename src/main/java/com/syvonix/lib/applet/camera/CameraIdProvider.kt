/*
 * Describes a camera addressed by an id of type ID that can be opened, paused, resumed and closed,
 * take zoom, flash and preview-texture settings, and report its front and back ids, either
 * possibly null.
 */
package com.syvonix.lib.applet.camera

import android.graphics.SurfaceTexture

interface CameraIdProvider<ID> {

    /**
     * 当前打开的相机 ID
     */
    val cameraId: ID

    val availableCameraIds: AvailableCameraIds<ID>

    val isPaused: Boolean

    val isOpened: Boolean

    fun pause()

    fun resume()

    fun close()

    fun openCamera(cameraId: ID, config: Any?)

    fun setZoom(zoom: Int)

    fun setFlashMode(flashMode: String)

    fun setPreviewTexture(texture: SurfaceTexture)

    data class AvailableCameraIds<ID>(
        val facingFront: ID?,
        val facingBack: ID?
    )

    companion object Holder
}
