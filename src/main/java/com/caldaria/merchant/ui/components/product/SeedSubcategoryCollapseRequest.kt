/*
 * Turns an expanded-state callback into a no-argument action that always requests collapse.
 */
package com.caldaria.merchant.ui.components.product

internal class SeedSubcategoryCollapseRequest(
    private val onSeedSubcategoryExpandedChange: (Boolean) -> Unit
) : () -> Unit {
    /**
     * Always passes false, whatever the current state.
     */
    override fun invoke() = onSeedSubcategoryExpandedChange(false)
}
