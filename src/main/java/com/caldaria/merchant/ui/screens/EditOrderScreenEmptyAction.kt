/*
 * A click handler that does nothing, for slots that require a callback.
 */
package com.caldaria.merchant.ui.screens

internal object EditOrderScreenEmptyAction : () -> Unit {
    override fun invoke() {}
}
