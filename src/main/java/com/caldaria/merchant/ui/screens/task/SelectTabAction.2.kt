package com.caldaria.merchant.ui.screens.task

/**
 * Binds one index so each tab gets its own no-argument callback.
 */
internal class SelectTabAction(
    private val onTabSelected: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() { selectTab() }

    private fun selectTab() = onTabSelected(index)
}
