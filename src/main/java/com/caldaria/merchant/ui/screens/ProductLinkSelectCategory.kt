/*
 * Writes the chosen category into shared state and resets the subcategory when the category is not
 * pesticides.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.ProductCategory

/**
 * Selects [option]; any category other than pesticides also clears the pesticide subcategory.
 */
internal class ProductLinkSelectCategory(
    private val option: ProductCategory,
    private val categoryState: MutableState<ProductCategory?>,
    private val pesticideSubcategoryState: MutableState<PesticideSubcategory?>
) : () -> Unit {
    override fun invoke() {

            categoryState.value = option
            // For example, choosing PESTICIDE again keeps a subcategory that was already picked,
            // while choosing any other category sets it to null.
            if (option != ProductCategory.PESTICIDE) pesticideSubcategoryState.value = null
        
    }
}
