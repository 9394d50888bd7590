/*
 * Runs receipt-image recognition and writes the result into screen state. startRecognition awaits
 * recognizeOrderImage, then either sets recognitionError or replaces draftLines and fills the
 * customer, date, total and note fields before reporting by error or toast. buildReceiptDraftLines
 * turns recognized items into text rows and drops non-finite or out-of-range numbers.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.caldaria.merchant.R
import com.caldaria.merchant.service.SparkImageRecognitionService
import com.caldaria.merchant.utils.appString

internal suspend fun startRecognition(
    context: Context,
    uri: Uri,
    draftLines: SnapshotStateList<ReceiptDraftLine>,
    isRecognizing: MutableState<Boolean>,
    recognitionError: MutableState<String?>,
    uploadedImageUrl: MutableState<String?>,
    customerName: MutableState<String>,
    customerPhone: MutableState<String>,
    customerAddress: MutableState<String>,
    orderTimeMillis: MutableState<Long>,
    dateWasRecognized: MutableState<Boolean>,
    recognizedTotalText: MutableState<String>,
    note: MutableState<String>
) {
    val result = SparkImageRecognitionService.recognizeOrderImage(context, uri, emptyList())
    // The flag is cleared before the success check, so both outcomes leave it false.
    isRecognizing.value = false
    if (!result.success) {
        recognitionError.value = result.errorMessage ?: "票据识别失败，请重新拍摄或从相册选择"
        return
    }
    draftLines.clear()
    draftLines.addAll(buildReceiptDraftLines(result.items))
    uploadedImageUrl.value = result.sourceImageUrl
    // ifBlank turns blank text into null, so a missing or blank field keeps the earlier state
    // value.
    result.customerName?.ifBlank { null }?.let { customerName.value = it }
    result.customerPhone?.ifBlank { null }?.let { customerPhone.value = it }
    result.customerAddress?.ifBlank { null }?.let { customerAddress.value = it }
    // A date without an explicitly stated year does not count as recognized
    val recognizedTime = result.orderTimeMillis
    if (recognizedTime != null) {
        orderTimeMillis.value = recognizedTime
        // Only an explicit false marks the date unconfirmed, and null counts as explicit. Without
        // a time, orderTimeMillis keeps its earlier value.
        dateWasRecognized.value = result.orderDateYearExplicit != false
    } else {
        dateWasRecognized.value = false
    }
    // Unlike the customer fields, a missing total clears any earlier total to an empty string.
    recognizedTotalText.value = result.totalAmount?.let { formatReceiptMoney(it) } ?: ""
    result.note?.ifBlank { null }?.let { note.value = it }
    when {
        // The empty-list error takes precedence, so a toast appears only when at least one line
        // exists.
        draftLines.isEmpty() -> recognitionError.value = appString(R.string.auto_l10n_262aa0262c0c)
        !dateWasRecognized.value -> Toast.makeText(context, appString(R.string.auto_l10n_d090a9906109), Toast.LENGTH_LONG).show()
        else -> Toast.makeText(context, appString(R.string.auto_l10n_2a25c5a17d4f, draftLines.size), Toast.LENGTH_SHORT).show()
    }
}

internal fun buildReceiptDraftLines(
    items: List<SparkImageRecognitionService.OrderRecognitionItem>
): List<ReceiptDraftLine> {
    return items.mapIndexed { index, item ->
        val quantity = item.quantity?.takeIf { it.isFinite() && it > 0.0 }
        val amount = item.amount?.takeIf { it.isFinite() && it >= 0.0 }
        val price = item.price?.takeIf { it.isFinite() && it >= 0.0 }
            ?: if (quantity != null && amount != null && quantity > 0.0) amount / quantity else null

        ReceiptDraftLine(
            productName = item.productName.trim().ifBlank { "未识别商品${index + 1}" },
            specification = item.specification.orEmpty().trim(),
            unit = item.unit.orEmpty().trim(),
            quantityText = quantity.toReceiptNumberText(),
            priceText = price.toReceiptNumberText(),
            amountText = (amount ?: (quantity?.takeIf {
                price != null
            }?.times(price ?: 0.0))).toReceiptNumberText()
        )
    }
}
