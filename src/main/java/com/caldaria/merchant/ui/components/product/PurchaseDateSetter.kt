/*
 * Callback that writes the picked purchase date, a Long value, straight into shared state with no
 * range check.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

@Suppress("DuplicatedCode")
internal class PurchaseDateSetter(private val purchaseDateMillis: MutableState<Long>) : Function1<Long, Unit> {
    override fun invoke(value: Long) {
        purchaseDateMillis.value = value
    }
}
