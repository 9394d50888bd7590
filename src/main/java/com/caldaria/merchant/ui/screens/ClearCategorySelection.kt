/*
 * A no-argument handler that resets the category filter and both subcategory filters by passing
 * null to each setter.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.ProductCategory

private class ClearCategorySelection(
    private val selectedCategory: MutableState<ProductCategory?>,
    private val selectedPesticideSubcategory: MutableState<PesticideSubcategory?>,
    private val selectedSeedSubcategory: MutableState<String?>
) : () -> Unit {
    /**
     * All three are nulled every time, whatever was selected before, so no subcategory is left
     * without its category.
     */
    override fun invoke() {
        setSelectedCategory(selectedCategory, null)
        setSelectedPesticideSubcategory(selectedPesticideSubcategory, null)
        setSelectedSeedSubcategory(selectedSeedSubcategory, null)
    }
}
