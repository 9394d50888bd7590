/*
 * A zero-argument callback that does nothing, for slots that need a handler.
 */
package com.caldaria.merchant.auth.ui

private object ShopSetupScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
