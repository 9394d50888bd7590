/*
 * Callback that does nothing when invoked and just returns Unit.
 */
package com.caldaria.merchant.ui.screens.task

internal object EmptyStateNoOp : () -> Unit {
    override fun invoke() { doNothing() }

    private fun doNothing() = Unit
}
