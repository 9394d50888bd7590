/*
 * Writes one pesticide subcategory into shared state. The chosen category is left unchanged.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.PesticideSubcategory

/**
 * Selects [option] as the pesticide subcategory filter of [ProductLinkSelector].
 */
internal class ProductLinkSelectPesticide(
    private val option: PesticideSubcategory,
    private val pesticideSubcategoryState: MutableState<PesticideSubcategory?>
) : () -> Unit {
    override fun invoke() {

            // This replaces any earlier subcategory, so at most one is ever set.
            pesticideSubcategoryState.value = option
        
    }
}
