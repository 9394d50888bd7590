/*
 * Click handler that writes its fixed category into the shared selected-category state when
 * invoked.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

private class SelectCategoryAction(private val category: String, private val selectedCategory: MutableState<String>) : () -> Unit {
    override fun invoke(): Unit {
        selectedCategory.value = this.category
    }
}
