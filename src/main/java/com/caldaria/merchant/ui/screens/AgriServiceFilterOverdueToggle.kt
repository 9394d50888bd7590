/*
 * Callback that reports the negation of the overdue-only flag captured when it was built.
 */
package com.caldaria.merchant.ui.screens

internal class AgriServiceFilterOverdueToggle(
    private val onOverdueChange: (Boolean) -> Unit,
    private val overdueOnly: Boolean
) : () -> Unit {
    override fun invoke() {
        onOverdueChange(!overdueOnly)
    }
}
