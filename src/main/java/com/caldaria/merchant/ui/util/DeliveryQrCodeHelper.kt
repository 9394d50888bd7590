/*
 * Turns a batch or order ID into a page URL and draws that URL as a square black-on-white QR
 * bitmap with ZXing's QRCodeWriter, using medium error correction and a one-module margin.
 * generateQrCodeBase64 reuses the batch bitmap at 300 px and wraps its PNG bytes as a data URI.
 * Errors are logged and come back as null or an empty string rather than being thrown.
 */
package com.caldaria.merchant.ui.util

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream

/**
 * 配送批次二维码工具类
 * 生成包含配送批次签名URL的二维码
 */
object DeliveryQrCodeHelper {
    private const val TAG = "DeliveryQrCodeHelper"
    /**
     * Shared by generateQrCodeBitmap and getDeliveryViewUrl, so the encoded batch URL and the
     * returned batch URL stay identical.
     */
    private const val DELIVERY_VIEW_BASE = "https://merchant.example/delivery-sign"

    /**
     * 生成配送批次的二维码Bitmap
     * @param batchId 配送批次ID
     * @param size 二维码尺寸（像素）
     * @return 二维码Bitmap，失败返回null
     */
    fun generateQrCodeBitmap(batchId: String, size: Int = 300): Bitmap? {
        return try {
            // batchId is appended as-is, with no URL encoding.
            val url = "$DELIVERY_VIEW_BASE/$batchId"
            val hints = hashMapOf<EncodeHintType, Any>(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1
            )
            val writer = QRCodeWriter()
            // ZXing scales the modules by a whole factor and centres them; e.g. a 35-module code
            // at size 300 gets 8 px modules (280 px) with 10 px of padding on each side.
            val bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, size, size, hints)
            // RGB_565 has no alpha and uses half the memory of ARGB_8888, and pure black and white
            // are stored exactly. A size of 0 or below makes encode or createBitmap throw, so the
            // method returns null.
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "生成配送批次二维码失败: ${e.message}", e)
            null
        }
    }

    /**
     * 生成配送批次二维码的Base64字符串
     * @param batchId 配送批次ID
     * @return data:image/png;base64,... 格式的字符串
     */
    fun generateQrCodeBase64(batchId: String): String {
        return try {
            // A failed bitmap yields an empty string instead of null, and the size is fixed at
            // 300.
            val bitmap = generateQrCodeBitmap(batchId, 300) ?: return ""
            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            val byteArray = outputStream.toByteArray()
            // NO_WRAP keeps the Base64 on one line, as a data URI needs.
            val base64 = Base64.encodeToString(byteArray, Base64.NO_WRAP)
            "data:image/png;base64,$base64"
        } catch (e: Exception) {
            Log.e(TAG, "生成配送批次二维码Base64失败: ${e.message}", e)
            ""
        }
    }

    /**
     * 获取配送批次签名页面URL
     * @param batchId 配送批次ID
     * @return 完整的签名URL
     */
    fun getDeliveryViewUrl(batchId: String): String {
        return "$DELIVERY_VIEW_BASE/$batchId"
    }

    /**
     * 获取订单查看页面URL
     * @param orderId 订单ID
     * @return 完整的订单URL
     */
    fun getOrderViewUrl(orderId: String): String {
        return "https://merchant.example/order/$orderId"
    }

    /**
     * 生成订单的二维码Bitmap
     * @param orderId 订单ID
     * @param size 二维码尺寸（像素）
     * @return 二维码Bitmap，失败返回null
     */
    fun generateOrderQrCode(orderId: String, size: Int = 300): Bitmap? {
        // Same encoding steps as generateQrCodeBitmap, differing only in the URL and the log text.
        return try {
            val url = getOrderViewUrl(orderId)
            val hints = hashMapOf<EncodeHintType, Any>(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1
            )
            val writer = QRCodeWriter()
            val bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, size, size, hints)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "生成订单二维码失败: ${e.message}", e)
            null
        }
    }
}
