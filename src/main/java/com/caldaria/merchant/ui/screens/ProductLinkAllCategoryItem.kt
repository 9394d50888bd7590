/*
 * Draws the chip at the front of the category row that clears all filtering. It is selected while
 * no category is set. A tap resets the category and the pesticide subcategory together through
 * ProductLinkClearAllCategories.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.ProductCategory

/**
 * "All" chip at the start of the category row in [ProductLinkSelector].
 */
internal class ProductLinkAllCategoryItem(
    private val categoryState: MutableState<ProductCategory?>,
    private val pesticideSubcategoryState: MutableState<PesticideSubcategory?>
) : @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {

            // The remember call has no keys, so the clearing callback made at the first
            // composition is reused. It acts on the same state objects for as long as this item
            // stays composed.
            ProductFilterChip(
                name = "全部",
                iconRes = R.drawable.heji_order_all_products,
                selected = categoryState.value == null,
                onClick = remember { ProductLinkClearAllCategories(categoryState, pesticideSubcategoryState) }
            )
        
    }
}
