package com.caldaria.merchant.ui.components

/**
 * Singleton no-argument callback whose invoke does nothing when called.
 */
object OrderListItemEmptyAction6 : () -> Unit {
    override fun invoke() {
    }
}
