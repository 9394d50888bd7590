/*
 * Adapts a per-record callback to the row's (Double) -> Unit shape by prepending fixed record and
 * item indices.
 */
package com.caldaria.merchant.ui.screens

internal class RestockRecordQuantityChange(
    private val onQuantityChange: (Int, Int, Double) -> Unit,
    private val recordIndex: Int,
    private val itemIndex: Int
) : Function1<Double, Unit> {
    override fun invoke(quantity: Double) {
        onQuantityChange(recordIndex, itemIndex, quantity)
    }
}
