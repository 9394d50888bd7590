/*
 * A shared do-nothing callback, usable wherever a () -> Unit is required.
 */
package com.caldaria.merchant.ui.components

internal object CreateOrderDialogNoOp : () -> Unit {
    override fun invoke() {
    }
}
