/*
 * Flips the category dropdown's visibility on each call, ignoring the expanded value it is passed.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

private class CategoryToggle(
    private val showCategoryDropdown: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(expanded: Boolean) {
        showCategoryDropdown.value = !showCategoryDropdown.value
    }

}
