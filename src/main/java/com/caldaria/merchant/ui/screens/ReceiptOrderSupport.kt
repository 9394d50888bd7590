/*
 * Works out quantities, amounts, unit prices and totals from the text fields of receipt draft
 * lines, and turns those lines into temporary non-stock order items. Each number is read through
 * toReceiptDouble. Blank or bad fields fall back to defaults: quantity 1 and price 0. Amount
 * prefers the typed amount over quantity times price, while unit price prefers the typed price
 * over amount divided by quantity. A positive recognized receipt total takes priority over the
 * summed lines.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.OrderItem
import java.text.DecimalFormat
import java.util.UUID
import kotlin.math.abs

internal fun ReceiptDraftLine.effectiveQuantity(): Double {
    // A zero, negative or unparsable quantity becomes 1, so the result is always positive.
    return quantityText.toReceiptDouble()?.takeIf { it > 0.0 } ?: 1.0
}

internal fun ReceiptDraftLine.effectiveAmount(): Double {
    // A typed amount of zero or more wins, so amount "30" with quantity 2 and price 20 gives 30,
    // not 40.
    amountText.toReceiptDouble()?.takeIf { it >= 0.0 }?.let { return it }
    val price = priceText.toReceiptDouble()?.takeIf { it >= 0.0 } ?: 0.0
    return effectiveQuantity() * price
}

internal fun ReceiptDraftLine.effectiveUnitPrice(): Double {
    priceText.toReceiptDouble()?.takeIf { it >= 0.0 }?.let { return it }
    val quantity = effectiveQuantity()
    // If no price is given, it is derived from the amount: amount "12" with quantity "3" gives
    // 4.0.
    return if (quantity > 0.0) effectiveAmount() / quantity else 0.0
}

internal fun calculateReceiptLineTotal(lines: List<ReceiptDraftLine>): Double {
    return lines.sumOf { it.effectiveAmount() }
}

internal fun resolveReceiptOrderTotal(
    recognizedTotalText: String,
    lines: List<ReceiptDraftLine>
): Double {
    return recognizedTotalText.toReceiptDouble()?.takeIf { it > 0.0 } ?: calculateReceiptLineTotal(lines)
}

internal fun receiptTotalDifference(
    recognizedTotalText: String,
    lines: List<ReceiptDraftLine>
): Double {
    // A missing or non-positive recognized total reports 0 instead of a gap.
    val recognizedTotal = recognizedTotalText.toReceiptDouble()?.takeIf { it > 0.0 } ?: return 0.0
    return recognizedTotal - calculateReceiptLineTotal(lines)
}

internal fun buildTemporaryReceiptOrderItems(lines: List<ReceiptDraftLine>): List<OrderItem> {
    return lines.mapIndexed { index, line ->
        val quantity = line.effectiveQuantity()
        val amount = line.effectiveAmount()
        OrderItem(
            id = UUID.randomUUID().toString(),
            productId = "receipt-temp:${line.id}",
            productName = line.productName.trim().ifBlank { "未识别商品${index + 1}" },
            price = line.effectiveUnitPrice(),
            quantity = quantity,
            unit = line.unit.trim().ifBlank { "件" },
            subTotal = amount,
            isTemporaryNonStock = true
        )
    }
}

internal fun isReceiptDraftSavable(lines: List<ReceiptDraftLine>): Boolean {
    // An empty list is never savable.
    return lines.isNotEmpty() && lines.all { line ->
        line.productName.isNotBlank() && line.effectiveQuantity() > 0.0 && line.effectiveAmount() >= 0.0
    }
}

internal fun formatReceiptMoney(value: Double): String {
    return DecimalFormat("0.00").format(value)
}

internal fun formatReceiptQuantity(value: Double): String {
    // toLong truncates, so values within 1e-6 of a whole number print as integers: 3.0000001 gives
    // "3" and 2.5 gives "2.5".
    val rounded = value.toLong()
    return if (abs(value - rounded) < 0.000001) {
        rounded.toString()
    } else {
        DecimalFormat("0.##").format(value)
    }
}

internal fun parseReceiptNumber(value: String): Double? {
    return value.toReceiptDouble()
}

// Strips thousands separators and currency signs before parsing; non-finite results count as unparsable.
private fun String.toReceiptDouble(): Double? {
    return this
        .trim()
        .replace("，", "")
        .replace(",", "")
        .replace("￥", "")
        .replace("¥", "")
        .toDoubleOrNull()
        ?.takeIf { it.isFinite() }
}

internal fun Double?.toReceiptNumberText(): String {
    // Null and non-finite values render as empty text.
    val value = this ?: return ""
    if (!value.isFinite()) return ""
    val rounded = value.toLong()
    return if (abs(value - rounded) < 0.000001) {
        rounded.toString()
    } else {
        DecimalFormat("0.##").format(value)
    }
}
