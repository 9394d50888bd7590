/*
 * Fills a lazy grid with one ProductGridItem cell per filtered product, with keys and content
 * types looked up by index in the same list. A click selects the product in shared state on
 * landscape tablets and navigates otherwise. Delete and stock callbacks pass the product and the
 * caller's MutableState holders to shared helpers, so this class keeps no state of its own.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.Product

internal class ProductGridContent(
    private val filteredProducts: List<Product>,
    private val isTablet: Boolean,
    private val isLandscape: Boolean,
    private val navController: NavController?,
    private val selectedTabletProductDelegate: MutableState<Product?>,
    private val isLoadingDelegate: MutableState<Boolean>,
    private val productsDelegate: MutableState<List<Product>>,
    private val selectedStockProductDelegate: MutableState<Product?>,
    private val stockDialogInboundDelegate: MutableState<Boolean>,
    private val showStockOperationDialogDelegate: MutableState<Boolean>,
) : (LazyGridScope) -> Unit {
    override fun invoke(gridScope: LazyGridScope) {
        // Read once so the key, content-type and cell lambdas all index the same list, and valid
        // indices run from 0 to size - 1.
        val list = filteredProducts
        val keySelector = ProductKeySelector
        val contentTypeSelector = GridNoContentType
        // Arguments follow the LazyGridScope.items order: count, key, span (null keeps the default
        // span), content type, then cell content.
        gridScope.items(
            list.size,
            if (keySelector != null) GridItemKey(keySelector, list) else null,
            null,
            GridItemContentType(contentTypeSelector, list),
            { index: Int ->
                val product = list[index]
                ProductGridItem(
                    product = product,
                    onClick = {
                        // Tablets in landscape show the selected product beside the grid
                        if (isTablet && isLandscape) {
                            selectTabletProduct(selectedTabletProductDelegate, product)
                        } else {
                            // For a product with id 42 the route is product_detail/42, and with a
                            // null navController the click does nothing.
                            navController?.navigate("product_detail/${product.id}")
                        }
                    },
                    onDelete = { deleteProduct(isLoadingDelegate, productsDelegate, product) },
                    onInbound = { openStockOperation(selectedStockProductDelegate, stockDialogInboundDelegate, showStockOperationDialogDelegate, product, true) },
                    onOutbound = { openStockOperation(selectedStockProductDelegate, stockDialogInboundDelegate, showStockOperationDialogDelegate, product, false) },
                    isTablet = isTablet,
                )
            },
        )
    }
}
