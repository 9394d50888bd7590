/*
 * A click handler for one seed subcategory: it passes its subcategory string to
 * setSelectedSeedSubcategory and does not touch the category or pesticide subcategory.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class SeedSubcategorySelectionHandler(
    private val subcategory: String,
    private val selectedSeedSubcategory: MutableState<String?>
) : () -> Unit {
    override fun invoke() =
        setSelectedSeedSubcategory(selectedSeedSubcategory, subcategory)
}
