/*
 * A do-nothing zero-argument callback that behaves exactly like ShopSetupScreenNoOp.
 */
package com.caldaria.merchant.auth.ui

private object ShopSetupScreenNoOp2 : () -> Unit {
    override fun invoke() = Unit
}
