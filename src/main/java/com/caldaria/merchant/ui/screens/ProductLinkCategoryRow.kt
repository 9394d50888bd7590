/*
 * Fills the category lazy row. The "all" chip is added first, then one chip per ProductCategory.
 * Both item builders share the same two state objects, so a tap on any chip updates state that
 * every chip reads.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.ProductCategory

/**
 * Content of the category row in [ProductLinkSelector]: an "all" chip followed by one chip per category.
 */
internal class ProductLinkCategoryRow(
    private val categoryState: MutableState<ProductCategory?>,
    private val pesticideSubcategoryState: MutableState<PesticideSubcategory?>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {

            // Because this chip is added first it sits at position 0. With n categories the row
            // holds n+1 chips, and the categories take positions 1 to n.
            scope.item(content = ProductLinkAllCategoryItem(categoryState, pesticideSubcategoryState))
            scope.items(
                ProductCategory.entries.size,
                itemContent = ProductLinkCategoryItem(categoryState, pesticideSubcategoryState)
            )
        
    }
}
