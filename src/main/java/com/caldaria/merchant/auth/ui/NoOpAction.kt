package com.caldaria.merchant.auth.ui

/**
 * Stateless callback for places that need a lambda but no action; one shared instance.
 */
internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
