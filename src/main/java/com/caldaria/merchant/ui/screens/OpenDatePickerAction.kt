/*
 * Passes each invocation unchanged to the supplied date-click callback.
 */
package com.caldaria.merchant.ui.screens

private class OpenDatePickerAction(
    private val onDateClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDateClick()
    }
}
