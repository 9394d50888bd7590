/*
 * Callback that passes value plus one to onChange, with no bound check.
 */
package com.caldaria.merchant.ui.components

internal class NumberSelectorIncrement(
    private val onChange: (Int) -> Unit,
    private val value: Int
) : () -> Unit {
    override fun invoke() {
        onChange(value + 1)
    }
}
