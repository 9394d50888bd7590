/*
 * Adapts a Boolean callback that ignores its argument and always reports the negation of the
 * captured expanded flag.
 */
package com.caldaria.merchant.ui.components.product

internal class ExpandedCategoryToggle(
    private val onExpandedCategoryChange: (Boolean) -> Unit,
    private val expandedCategory: Boolean
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        onExpandedCategoryChange(!expandedCategory)
    }
}
