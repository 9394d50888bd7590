package com.caldaria.merchant.ui.components.product

/**
 * The expanded flag is captured at construction, so a stale instance toggles the wrong way.
 */
internal class SeedSubcategoryExpandToggle(
    private val onSeedSubcategoryExpandedChange: (Boolean) -> Unit,
    private val seedSubcategoryExpanded: Boolean
) : (Boolean) -> Unit {
    // Ignores the requested state and flips the current one.
    override fun invoke(it: Boolean) = onSeedSubcategoryExpandedChange(!seedSubcategoryExpanded)
}
