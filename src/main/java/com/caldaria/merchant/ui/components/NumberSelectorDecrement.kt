/*
 * Callback that passes value minus one to onChange, with no bound check.
 */
package com.caldaria.merchant.ui.components

internal class NumberSelectorDecrement(
    private val onChange: (Int) -> Unit,
    private val value: Int
) : () -> Unit {
    override fun invoke() {
        onChange(value - 1)
    }
}
