/*
 * Holds two user-facing messages, one for a wrong QR code and one for camera failure. It also
 * holds ZXing hints that limit decoding to QR codes read as UTF-8.
 */
package vip.artpanda.android.projector

import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType

object ProjectorQrDecoder {
    const val WRONG_CODE = "首次添加请扫描投影仪的热点联网二维码；网页二维码或其他 Wi-Fi 不能用于添加新设备。"
    const val CAMERA_ERROR = "相机扫描暂时不可用，可以返回后手动连接。"
    val formats = listOf(BarcodeFormat.QR_CODE)
    val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to formats, DecodeHintType.CHARACTER_SET to "UTF-8")
}
