/*
 * Draws the chip for the ProductCategory at a given lazy-list index, with that category's name and
 * icon. It is selected when the shared category state equals that category. A tap runs
 * ProductLinkSelectCategory, which may also reset the pesticide subcategory.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.ProductCategory

/**
 * Chip for one [ProductCategory] in the category row of [ProductLinkSelector].
 */
internal class ProductLinkCategoryItem(
    private val categoryState: MutableState<ProductCategory?>,
    private val pesticideSubcategoryState: MutableState<PesticideSubcategory?>
) : @Composable ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {

            // The index maps straight onto declaration order. Index 0 is the first declared
            // constant, and the row passes entries.size as its count, so every index is in range.
            val category = ProductCategory.entries[index]
            // The remember call is keyed on the category, so a slot that is given another category
            // gets a new click handler.
            ProductFilterChip(
                name = category.displayName,
                iconRes = productCategoryIconRes(category),
                selected = categoryState.value == category,
                onClick = remember(category) { ProductLinkSelectCategory(category, categoryState, pesticideSubcategoryState) }
            )
        
    }
}
