/*
 * A click handler object for picking a product category: it passes the chosen category to
 * setSelectedCategory, then clears any subcategory selection that does not belong to that
 * category.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.ProductCategory

private class CategorySelectionHandler(
    private val category: ProductCategory,
    private val selectedCategory: MutableState<ProductCategory?>,
    private val selectedPesticideSubcategory: MutableState<PesticideSubcategory?>,
    private val selectedSeedSubcategory: MutableState<String?>
) : () -> Unit {
    /**
     * Picking PESTICIDE keeps the pesticide subcategory and nulls the seed one, picking SEED does
     * the reverse, and any other category nulls both.
     */
    override fun invoke() {
        setSelectedCategory(selectedCategory, category)
        // Subcategory filters only apply to their own category
        if (category != ProductCategory.PESTICIDE)
            setSelectedPesticideSubcategory(selectedPesticideSubcategory, null)
        if (category != ProductCategory.SEED)
            setSelectedSeedSubcategory(selectedSeedSubcategory, null)
    }
}
