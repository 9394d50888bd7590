package com.caldaria.merchant.auth.ui

/**
 * Single shared callback for places that need one but should do nothing.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
