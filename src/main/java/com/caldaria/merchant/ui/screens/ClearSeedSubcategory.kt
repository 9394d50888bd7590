/*
 * A handler that passes null to setSelectedSeedSubcategory and leaves the category and pesticide
 * subcategory as they are.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ClearSeedSubcategory(private val selectedSeedSubcategory: MutableState<String?>) :
    () -> Unit {
    override fun invoke() =
        setSelectedSeedSubcategory(selectedSeedSubcategory, null)
}
