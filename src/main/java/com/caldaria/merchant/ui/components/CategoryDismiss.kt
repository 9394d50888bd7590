/*
 * Closes the category dropdown by writing false to its shared visibility state when invoked.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

private class CategoryDismiss(
    private val showCategoryDropdown: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
                showCategoryDropdown.value = false
            }

}
