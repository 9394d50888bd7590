/*
 * A second click handler that does nothing; invoking it changes no state.
 */
package com.caldaria.merchant.ui.screens

internal object EditOrderScreenEmptyAction2 : () -> Unit {
    override fun invoke() {}
}
