/*
 * Shared do-nothing callback; one object serves every caller.
 */
package com.caldaria.merchant.ui.screens

private object DeliveryBatchCardNoOp : () -> Unit {
    override fun invoke() = Unit
}
