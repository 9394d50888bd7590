/*
 * Turns a picked gallery image into a code. It tries QR decoding first, then falls back to the
 * image recognition service, and passes any code it finds to submitScannedCode. If neither yields
 * a code, it stores a localized error message.
 */
package com.caldaria.merchant.ui.components.product

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.caldaria.merchant.R
import com.caldaria.merchant.service.SparkImageRecognitionService

internal suspend fun recognizeGalleryImage(
    context: Context,
    uri: Uri,
    haptic: HapticFeedback,
    onScanned: (String) -> Unit,
    handled: MutableState<Boolean>,
    imageError: MutableState<String?>,
    isReadingImage: MutableState<Boolean>,
) {
    try {
        // 1차: QR 디코딩
        val qrText = PesticideQrImageDecoder.decode(context, uri).getOrNull()
        if (qrText != null) {
            submitScannedCode(haptic, onScanned, handled, qrText)
            return
        }

        // 2차: 이미지 인식 서비스로 등록번호 추출 (실패 시 무시)
        val result = runCatching {
            SparkImageRecognitionService.recognizeProductImage(context, uri)
        }.getOrNull()
        // A null result, a thrown exception or success == false all leave code null, so they fall
        // through to the same error message.
        val code = result?.takeIf { it.success }?.registrationNumber

        if (!code.isNullOrBlank()) {
            submitScannedCode(haptic, onScanned, handled, code)
        } else {
            imageError.value = context.getString(R.string.pesticide_scan_image_no_code)
        }
    } finally {
        // Runs on every exit path, including the early QR return and exceptions, so the gallery
        // button is enabled again.
        isReadingImage.value = false
    }
}
