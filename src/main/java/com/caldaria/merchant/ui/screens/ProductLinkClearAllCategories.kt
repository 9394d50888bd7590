/*
 * Resets the category and the pesticide subcategory to null. Afterwards both "all" chips match
 * their null test and show as selected.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.ProductCategory

/**
 * Resets both the category and the pesticide subcategory filter of [ProductLinkSelector].
 */
internal class ProductLinkClearAllCategories(
    private val categoryState: MutableState<ProductCategory?>,
    private val pesticideSubcategoryState: MutableState<PesticideSubcategory?>
) : () -> Unit {
    override fun invoke() {

            // Both values are cleared, so no pesticide subcategory can stay set without a
            // category.
            categoryState.value = null
            pesticideSubcategoryState.value = null
        
    }
}
