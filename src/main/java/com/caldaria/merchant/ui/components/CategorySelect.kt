/*
 * Click handler for one dropdown entry: stores its captured category into the shared selection
 * state, then closes the menu by clearing the visibility flag.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.ProductCategory

internal class CategorySelect(
    private val category: ProductCategory,
    private val selectedCategory: MutableState<ProductCategory>,
    private val showCategoryDropdown: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
                        selectedCategory.value = category
                        showCategoryDropdown.value = false
                    }

}
