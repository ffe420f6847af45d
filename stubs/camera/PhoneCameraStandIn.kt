/*
 * Stand-in for the phone's camera, which Robolectric lacks, as the QR scanner's camera view
 * (zxing-android-embedded's BarcodeView) opens it:
 * - PhoneCameraShadow is a back camera (android.hardware.Camera) whose preview frames show the code
 *   it is pointed at ([PhoneCameraStandIn.pointAt]): zxing's QR writer draws it into the middle of
 *   each frame's luminance plane, one frame per request, from the camera's own thread, as a phone
 *   delivers them; the scanner view then crops and decodes them itself;
 * - CameraSurfaceShadow makes a TextureView's surface available once it is laid out, as a phone's
 *   compositor does (Robolectric's TextureView never gets one), so the camera preview can start.
 * Tests: @Config(shadows = [PhoneCameraShadow::class, CameraSurfaceShadow::class]) and
 * PhoneCameraStandIn.install(context).pointAt("WIFI:S:YM-D4E5F6;T:WPA;P:12345678;;").
 */
package vip.artpanda.android.stubs

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowTextureView

object PhoneCameraStandIn {
    /** What the camera is pointed at: the text of a QR code, or null for a blank frame. */
    @Volatile var showing: String? = null

    /** The phone has a back camera and the app may use it. */
    fun install(context: Context): PhoneCameraStandIn {
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        shadowOf(context.applicationContext as Application).grantPermissions(Manifest.permission.CAMERA)
        showing = null
        return this
    }

    fun pointAt(code: String) { showing = code }

    /** One NV21 frame of [width]×[height]: a white field with the code drawn black in its middle half. */
    internal fun frame(width: Int, height: Int): ByteArray {
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 0xF0.toByte() else 0x80.toByte() }
        val code = showing ?: return frame
        val side = minOf(width, height) / 2
        val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side)
        val left = (width - side) / 2
        val top = (height - side) / 2
        for (y in 0 until side) for (x in 0 until side) if (matrix[x, y]) frame[(top + y) * width + left + x] = 0x10
        return frame
    }
}

@Implements(Camera::class)
class PhoneCameraShadow : ShadowCamera() {
    @RealObject private lateinit var camera: Camera

    /** The next preview frame comes about 33 ms later on the thread that asked, as a camera's do. */
    @Implementation
    override fun setOneShotPreviewCallback(callback: Camera.PreviewCallback?) {
        callback ?: return
        Handler(Looper.myLooper() ?: Looper.getMainLooper()).postDelayed({
            if (isPreviewing && !isReleased) {
                val size = camera.parameters.previewSize
                callback.onPreviewFrame(PhoneCameraStandIn.frame(size.width, size.height), camera)
            }
        }, 33)
    }
}

@Implements(TextureView::class)
class CameraSurfaceShadow : ShadowTextureView() {
    @RealObject private lateinit var view: TextureView
    private var surface: SurfaceTexture? = null

    @Implementation
    protected fun isAvailable(): Boolean = surface != null

    @Implementation
    protected fun getSurfaceTexture(): SurfaceTexture? = surface

    @Implementation
    protected fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        if (surface != null || width == 0 || height == 0) return
        val created = SurfaceTexture(false).also { surface = it }
        view.surfaceTextureListener?.onSurfaceTextureAvailable(created, width, height)
    }
}
