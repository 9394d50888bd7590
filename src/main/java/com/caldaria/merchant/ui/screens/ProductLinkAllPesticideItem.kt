/*
 * Draws the chip at the front of the pesticide subcategory row. It is selected while no
 * subcategory is set, and a tap clears only that subcategory through ProductLinkClearPesticide.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.PesticideSubcategory

/**
 * "All pesticides" chip at the start of the pesticide subcategory row in [ProductLinkSelector].
 */
internal class ProductLinkAllPesticideItem(
    private val pesticideSubcategoryState: MutableState<PesticideSubcategory?>
) : @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {

            // The remember call has no keys, so one clearing callback is kept for the life of this
            // item and stays bound to the state it first received.
            ProductFilterChip(
                name = "全部农药",
                iconRes = R.drawable.heji_order_pesticide,
                selected = pesticideSubcategoryState.value == null,
                onClick = remember { ProductLinkClearPesticide(pesticideSubcategoryState) }
            )
        
    }
}
