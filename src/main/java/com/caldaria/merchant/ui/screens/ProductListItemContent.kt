/*
 * Renders one row of a lazy product list as a ProductListItem, looking the product up by index. It
 * follows the same pattern as the grid content: the click handler chooses between tablet selection
 * and navigation, and the delete and stock callbacks forward the product with the shared
 * MutableState holders, so every row writes to the same caller-owned state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.Product

internal class ProductListItemContent(
    private val items: List<Product>,
    private val isTablet: Boolean,
    private val isLandscape: Boolean,
    private val navController: NavController?,
    private val selectedTabletProductDelegate: MutableState<Product?>,
    private val isLoadingDelegate: MutableState<Boolean>,
    private val productsDelegate: MutableState<List<Product>>,
    private val selectedStockProductDelegate: MutableState<Product?>,
    private val stockDialogInboundDelegate: MutableState<Boolean>,
    private val showStockOperationDialogDelegate: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if the list's item count exceeds items.size, so both
        // must come from the same list.
        val product = items[index]
        // Arguments are positional: product, click, delete, inbound (true) and outbound (false)
        // stock callbacks, then the tablet flag.
        ProductListItem(
            product,
            {
                // Tablets in landscape show the selected product beside the list
                if (isTablet && isLandscape) {
                    selectTabletProduct(selectedTabletProductDelegate, product)
                } else {
                    navController?.navigate("product_detail/${product.id}")
                }
            },
            { deleteProduct(isLoadingDelegate, productsDelegate, product) },
            { openStockOperation(selectedStockProductDelegate, stockDialogInboundDelegate, showStockOperationDialogDelegate, product, true) },
            { openStockOperation(selectedStockProductDelegate, stockDialogInboundDelegate, showStockOperationDialogDelegate, product, false) },
            isTablet,
        )
    }
}
