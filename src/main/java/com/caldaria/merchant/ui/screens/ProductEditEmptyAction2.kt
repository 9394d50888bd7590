/*
 * A second no-op callback for slots that need an action but do nothing.
 */
package com.caldaria.merchant.ui.screens

private object ProductEditEmptyAction2 : () -> Unit {
    override fun invoke() = Unit
}
