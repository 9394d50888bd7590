/*
 * Draws the invite poster on a fresh 1080×1440 ARGB bitmap: a solid background, three centred text
 * lines at fixed baselines, a QR code of the invite code on a white frame, and a caption below it.
 * One Paint is reused, so its size and typeface are set before each draw, and every call returns a
 * new bitmap.
 */
package com.caldaria.merchant.ui.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * The invite poster shared from the referral screen: a title, the invite code in large type and
 * a QR code that holds the code.
 */
object ReferralPosterGenerator {
    private const val WIDTH = 1080
    private const val HEIGHT = 1440
    private const val QR_SIZE = 520

    fun generate(inviteCode: String): Bitmap {
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(0x0F, 0x76, 0x6E))
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        text.textSize = 84f
        canvas.drawText("邀请好友开店", WIDTH / 2f, 220f, text)
        text.textSize = 44f
        text.typeface = Typeface.DEFAULT
        canvas.drawText("注册时填写邀请码", WIDTH / 2f, 320f, text)
        text.textSize = 120f
        text.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText(inviteCode, WIDTH / 2f, 500f, text)

        val matrix = QRCodeWriter().encode(inviteCode, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, mapOf(EncodeHintType.MARGIN to 1))
        // left = (1080 - 520) / 2 = 280, so with the 24px frame the white square spans x 256..824
        // and y 596..1164.
        val left = (WIDTH - QR_SIZE) / 2
        val top = 620
        val white = Paint().apply { color = Color.WHITE }
        canvas.drawRect(left - 24f, top - 24f, left + QR_SIZE + 24f, top + QR_SIZE + 24f, white)
        // Row-major fill: index i maps to x = i % width and y = i / width.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix[i % matrix.width, i / matrix.width]) Color.BLACK else Color.WHITE
        }
        val qr = Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        canvas.drawBitmap(qr, left.toFloat(), top.toFloat(), null)
        text.textSize = 40f
        text.typeface = Typeface.DEFAULT
        // The baseline sits at 620 + 520 + 110 = 1250, below the frame's bottom edge at 1164.
        canvas.drawText("扫码或输入邀请码", WIDTH / 2f, top + QR_SIZE + 110f, text)
        return bitmap
    }
}
