/*
 * Sets only the pesticide subcategory to null and leaves the chosen category unchanged.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.PesticideSubcategory

/**
 * Clears the pesticide subcategory filter of [ProductLinkSelector].
 */
internal class ProductLinkClearPesticide(
    private val pesticideSubcategoryState: MutableState<PesticideSubcategory?>
) : () -> Unit {
    override fun invoke() {

            // Null is the "no subcategory" value that the "all pesticides" chip checks for
            // selection.
            pesticideSubcategoryState.value = null
        
    }
}
