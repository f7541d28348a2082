/*
 * Exercises VirtualCamera against Robolectric's shadow camera. addCameras registers camera infos
 * by index, and config returns a listener that fills the camera parameters with the given focus
 * modes and zoom support. getCamera reads the private camera field by reflection, so the shadow of
 * the live Camera can be inspected. Each test registers infos, opens a camera with openCamera,
 * then checks the parameters and shadow state left behind. clear removes the infos after every
 * test.
 */
package com.syvonix.lib.applet.camera

import android.hardware.Camera
import android.os.Looper
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.time.Duration

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class VirtualCameraTest {
    /**
     * Camera ids are the argument positions, so addCameras(FRONT, BACK, BACK) registers ids 0, 1
     * and 2, each with sensor orientation 90.
     */
    private fun addCameras(vararg facings: Int) = facings.forEachIndexed { id, facing ->
        ShadowCamera.addCameraInfo(id, Camera.CameraInfo().also { it.facing = facing; it.orientation = 90 })
    }

    /**
     * Supplies what the shadow parameters lack: the offered focus modes, plus zoom support with a
     * maximum of 5, which setZoom(3) stays within.
     */
    private fun config(vararg focusModes: String) = object : VirtualCamera.OnConfigListener {
        override fun configure(parameters: Camera.Parameters) {
            shadowOf(parameters).setSupportedFocusModes(*focusModes)
            parameters.set("zoom-supported", "true")
            parameters.set("max-zoom", "5")
        }
    }

    /**
     * ShadowCamera keeps camera infos statically, so without clearing them the next test would
     * also see this test's cameras.
     */
    @After
    fun clear() = ShadowCamera.clearCameraInfo()

    @Test
    fun opensTheFirstBackCamera() {
        addCameras(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_BACK)
        val camera = VirtualCamera(RuntimeEnvironment.getApplication())
        // With cameras front, back, back the expected pair is (0, 1), so the second back camera at
        // id 2 is not chosen.
        assertEquals(CameraIdProvider.AvailableCameraIds(0, 1), camera.availableCameraIds)
        camera.openCamera(1, config("fixed", "auto", "continuous-picture"))
        val shadow = shadowOf(getCamera(camera))
        // Of the three focus modes offered, continuous-picture is expected to be selected.
        assertEquals("continuous-picture", getCamera(camera).parameters.focusMode)
        assertEquals(90, shadow.displayOrientation)
        assertTrue(shadow.isPreviewing)
        // Continuous focus keeps autofocus running, retried a second after each result.
        shadow.invokeAutoFocusCallback(true, getCamera(camera))
        // idleFor runs the main looper's tasks that fall due within that second, which must
        // include the retried request for the next assertion to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadow.hasRequestedAutoFocus())
    }

    @Test
    fun focusZoomFlashPauseAndClose() {
        addCameras(Camera.CameraInfo.CAMERA_FACING_FRONT)
        val camera = VirtualCamera(RuntimeEnvironment.getApplication())
        assertEquals(CameraIdProvider.AvailableCameraIds(0, null), camera.availableCameraIds)
        camera.openCamera(0, config("infinity", "auto"))
        assertEquals("auto", getCamera(camera).parameters.focusMode)
        // With only infinity and auto offered, auto is chosen, but no autofocus request is made
        // right after opening.
        assertFalse(shadowOf(getCamera(camera)).hasRequestedAutoFocus())
        // The front camera has the same sensor orientation of 90 but expects 270, where the back
        // camera got 90.
        assertEquals(270, shadowOf(getCamera(camera)).displayOrientation)
        camera.setZoom(3)
        assertEquals(3, getCamera(camera).parameters.zoom)
        // torch is not expected to take effect and the mode reads auto afterwards, while off is
        // applied as given.
        camera.setFlashMode("torch")
        assertEquals("auto", getCamera(camera).parameters.flashMode)
        camera.setFlashMode("off")
        assertEquals("off", getCamera(camera).parameters.flashMode)
        // The Camera is captured before pausing so its release can still be checked after resume
        // opens a new one.
        val first = getCamera(camera)
        camera.pause()
        assertTrue(camera.isPaused && !camera.isOpened && shadowOf(first).isReleased)
        camera.resume()
        assertTrue(camera.isOpened && !camera.isPaused)
        // resume reopens the same id, 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        camera.close()
        assertEquals(-1, camera.cameraId)
        assertFalse(camera.isOpened)
        // After close, opening again throws IllegalStateException, here with a plain string in
        // place of the listener.
        assertThrows(IllegalStateException::class.java) { camera.openCamera(0, "config") }
    }

    private fun getCamera(camera: VirtualCamera) =
        VirtualCamera::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(camera) as Camera
}
