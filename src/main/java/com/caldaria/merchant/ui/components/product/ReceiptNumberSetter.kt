/*
 * Callback that stores the receipt number as raw text; unlike SupplierPhoneSetter, it does no
 * filtering, so every typed character is kept.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

@Suppress("DuplicatedCode")
internal class ReceiptNumberSetter(private val receiptNumber: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(value: String) {
        receiptNumber.value = value
    }
}
