/*
 * Drives a device camera through the legacy android.hardware.Camera API, with Int ids.
 * Construction scans the cameras once for the first front and back ids. openCamera then opens by
 * id, lets an optional OnConfigListener edit parameters, picks a focus mode, binds the stored
 * preview texture, sets the display orientation and starts the preview. While a camera is open,
 * each finished autofocus posts another one a second later on the handler. pause releases the
 * device but keeps the id and listener for resume, while close forgets both.
 */
package com.syvonix.lib.applet.camera

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import com.syvonix.lib.applet.media.util.DisplayOrientation
import com.syvonix.lib.applet.modules.log.FLog

@Suppress("DEPRECATION")
class VirtualCamera(context: Context) : CameraIdProvider<Int> {

    interface OnConfigListener {
        fun configure(parameters: Camera.Parameters)
    }

    private val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .defaultDisplay

    /**
     * The !! makes construction throw on a thread without a Looper, and every refocus repeat runs
     * on this thread.
     */
    private val handler = Handler(Looper.myLooper()!!)

    /**
     * Posted one second after each autofocus completes, forming a refocus loop that ends once
     * isOpened is false or releaseCamera removes pending posts.
     */
    private val autoFocusRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!isOpened) return
            camera?.autoFocus(autoFocusCallback)
        }
    }

    private val autoFocusCallback = object : Camera.AutoFocusCallback {
        override fun onAutoFocus(success: Boolean, camera: Camera?) {
            if (!isOpened) return
            handler.postDelayed(autoFocusRunnable, 1000)
        }
    }

    companion object {

        private val SUPPORTED_FOCUS_MODES = listOf(
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_AUTO,
            Camera.Parameters.FOCUS_MODE_INFINITY,
            Camera.Parameters.FOCUS_MODE_FIXED
        )
    }

    @Suppress("DEPRECATION")
    override val availableCameraIds: CameraIdProvider.AvailableCameraIds<Int> = findCameraIds()

    /**
     * 若为负数表示此时没有相机打开
     */
    override var cameraId: Int = -1
        private set

    private var camera: Camera? = null

    // 默认为 Portrait 竖屏朝向
    private var orientation: Int = 0

    private var configListener: OnConfigListener? = null

    private var surfaceTexture: SurfaceTexture? = null

    override var isPaused: Boolean = false
        private set

    /**
     * Keeps cameraId and configListener, so a later resume reopens the same camera with the same
     * configuration.
     */
    override fun pause() {
        releaseCamera()
        isPaused = true
    }

    override fun resume() {
        openCameraWith(cameraId, configListener)
        isPaused = false
    }

    override val isOpened: Boolean
        get() = camera != null

    override fun close() {
        releaseCamera()
        cameraId = -1
        configListener = null
    }

    @Suppress("DEPRECATION")
    override fun openCamera(cameraId: Int, config: Any?) {
        // null and OnConfigListener pass, and any other object throws IllegalStateException before
        // any state changes.
        if (config != null && config !is OnConfigListener) {
            throw IllegalStateException("Only accept OnConfigListener as config parameter")
        }
        this.cameraId = cameraId
        if (isOpened) releaseCamera()
        openCameraWith(cameraId, config as? OnConfigListener)
    }

    @Synchronized
    private fun openCameraWith(cameraId: Int, configListener: OnConfigListener?) {
        val camera = Camera.open(cameraId)
        this.camera = camera
        val parameters = camera?.parameters
        parameters?.apply {
            // The listener runs before the focus mode is assigned, so any focus mode it sets is
            // overwritten by chooseFocusMode.
            configListener?.configure(this)
            focusMode = chooseFocusMode(this)
        }
        camera?.apply {
            // 通過 Parameters 配置好的参数都需要最终调用 setParameters 才会生效
            setParameters(parameters)
            // Uses the texture stored by setPreviewTexture, so it must be set before opening,
            // since setting it later does not reach an open camera.
            setPreviewTexture(surfaceTexture)
            orientation = DisplayOrientation.calculate(display, cameraId)
            setDisplayOrientation(orientation)
            startPreview()
            autoFocus(autoFocusCallback)
            // Only the two continuous modes keep the focus request running; for auto, infinity or
            // fixed, the focus just started is cancelled.
            if (
                parameters?.focusMode != Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                && parameters?.focusMode != Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            ) {
                cancelAutoFocus()
            }
        }
        this.configListener = configListener
    }

    @Suppress("DEPRECATION")
    private fun findCameraIds(): CameraIdProvider.AvailableCameraIds<Int> {
        var cameraIdFacingFront: Int? = null
        var cameraIdFacingBack: Int? = null
        val info = Camera.CameraInfo()
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            when (info.facing) {
                Camera.CameraInfo.CAMERA_FACING_FRONT -> {
                    cameraIdFacingFront = cameraIdFacingFront ?: id
                }
                Camera.CameraInfo.CAMERA_FACING_BACK -> {
                    cameraIdFacingBack = cameraIdFacingBack ?: id
                }
                else -> {
                    // Cameras that are neither front nor back end the scan only once both ids are
                    // known; the first matching camera of each facing is kept.
                    if (cameraIdFacingBack != null && cameraIdFacingFront != null) {
                        break
                    }
                }
            }
        }
        // Ids stay null when no camera faces that way.
        return CameraIdProvider.AvailableCameraIds(cameraIdFacingFront, cameraIdFacingBack)
    }

    /**
     * Example: a device supporting auto and continuous-picture gets continuous-picture, because it
     * comes before auto in SUPPORTED_FOCUS_MODES; with no match, the device's first listed mode is
     * kept.
     */
    private fun chooseFocusMode(parameters: Camera.Parameters): String {
        val supportedFocusModes = parameters.supportedFocusModes
        var focusMode: String = supportedFocusModes[0]
        for (mode in SUPPORTED_FOCUS_MODES) {
            if (supportedFocusModes.contains(mode)) {
                focusMode = mode
                break
            }
        }
        return focusMode
    }

    override fun setZoom(zoom: Int) {
        camera?.apply {
            stopPreview()
            parameters?.apply {
                // Smooth zoom is started on the camera directly; otherwise the value is written
                // into the parameters and applied with setParameters.
                if (isSmoothZoomSupported) {
                    startSmoothZoom(zoom)
                } else if (isZoomSupported) {
                    setZoom(zoom)
                    setParameters(this)
                }
                startPreview()
            }
        }
    }

    /**
     * "on" and unknown strings map to auto. A mode missing from supportedFlashModes, or a null
     * list, leaves the flash unchanged, but the preview is still restarted.
     */
    override fun setFlashMode(flashMode: String) {
        camera?.apply {
            stopPreview()

            parameters?.apply {
                val mode = when (flashMode) {
                    "on" -> Camera.Parameters.FLASH_MODE_AUTO // 开启闪光时使用自动模式
                    "torch" -> Camera.Parameters.FLASH_MODE_TORCH
                    "off" -> Camera.Parameters.FLASH_MODE_OFF
                    else -> Camera.Parameters.FLASH_MODE_AUTO
                }
                val flashModes = supportedFlashModes
                if (flashModes?.contains(mode) == true) {
                    this.flashMode = mode
                    setParameters(this)
                }
                startPreview()
            }
        }
    }

    override fun setPreviewTexture(texture: SurfaceTexture) {
        this.surfaceTexture = texture
    }

    @Synchronized
    private fun releaseCamera() {
        try {
            // Pending refocus posts are removed first, so the loop cannot call a released camera.
            handler.removeCallbacks(autoFocusRunnable)
            camera?.stopPreview()
            camera?.release()
        } catch (e: Throwable) {
            FLog.d("VirtualCamera1", "drawFrame e.message=${e.message}")
            e.printStackTrace()
        } finally {
            // Cleared even after a failure, so isOpened reports false afterwards.
            camera = null
        }
    }

}
