/*
 * Draws one product row of a lazy list as a stock card and wires its three actions. The row's
 * product is read from items by index, and its warehouse stock comes from a map keyed by product
 * id. The inbound and outbound handlers share the same dialog state, and the click handler picks a
 * tablet pane or navigation.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.WarehouseStock

internal class ProductStockItem(
    private val items: List<Product>,
    private val selectedWarehouseStockByProduct: Map<String, WarehouseStock?>,
    private val isInbound: MutableState<Boolean>,
    private val prefilledStockProduct: MutableState<Product?>,
    private val showStockDialog: MutableState<Boolean>,
    private val isTabletLandscape: Boolean,
    private val navController: NavController?,
    private val selectedTabletProduct: MutableState<Product?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or this throws.
        val product = items[index]
        // Handlers are built anew on each composition, each capturing this row's product.
        ProductStockCard(
            product = product,
            warehouseStock = selectedWarehouseStockByProduct[product.id],
            onInbound = OpenProductInbound(
                product = product,
                isInbound = isInbound,
                prefilledStockProduct = prefilledStockProduct,
                showStockDialog = showStockDialog
            ),
            onOutbound = OpenProductOutbound(
                product = product,
                isInbound = isInbound,
                prefilledStockProduct = prefilledStockProduct,
                showStockDialog = showStockDialog
            ),
            onClick = OpenProductFlow(
                isTabletLandscape = isTabletLandscape,
                product = product,
                navController = navController,
                selectedTabletProduct = selectedTabletProduct
            )
        )
    }
}
