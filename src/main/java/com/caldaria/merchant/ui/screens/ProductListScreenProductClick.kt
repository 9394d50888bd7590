/*
 * Handles a tap on a product. On a tablet in landscape it stores the product in the shared
 * selection state. Otherwise it navigates to the detail route built from the product's id.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.Product

private class ProductListScreenProductClick(
    private val isTablet: Boolean,
    private val isLandscape: Boolean,
    private val product: Product,
    private val navController: NavController?,
    private val selectedTabletProduct: MutableState<Product?>
) : () -> Unit {
    override fun invoke() {
        // Both flags must be true to select the product here. Outside that case a null
        // navController makes the tap do nothing.
        if (isTablet && isLandscape) selectedTabletProduct.value = product
        else navController?.navigate("product_detail/${product.id}")
    }
}
