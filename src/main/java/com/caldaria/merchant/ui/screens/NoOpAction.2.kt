/*
 * A zero-argument callback that does nothing and returns Unit.
 */
package com.caldaria.merchant.ui.screens

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
