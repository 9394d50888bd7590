/*
 * Callback that passes its fixed filter value to onSelect when invoked.
 */
package com.caldaria.merchant.ui.screens.settings

private class SelectFilterValueAction(
    private val onSelect: (String) -> Unit,
    private val value: String
) : () -> Unit {
    override fun invoke() {
        onSelect(value)
    }
}
