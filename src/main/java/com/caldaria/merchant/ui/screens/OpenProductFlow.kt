/*
 * Click handler that shows one product's stock flow, either in a tablet side pane or on its own
 * screen.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.caldaria.merchant.data.model.Product

internal class OpenProductFlow(
    private val isTabletLandscape: Boolean,
    private val product: Product,
    private val navController: NavController?,
    private val selectedTabletProduct: MutableState<Product?>
) : () -> Unit {
    override fun invoke() {
        // In tablet landscape, only the shared selection changes and nothing is navigated.
        if (isTabletLandscape) {
            selectedTabletProduct.value = product
        } else {
            // For product id "p1" the route is "product_stock_flow/p1"; with a null controller
            // nothing happens.
            navController?.navigate("product_stock_flow/${product.id}")
        }
    }
}
