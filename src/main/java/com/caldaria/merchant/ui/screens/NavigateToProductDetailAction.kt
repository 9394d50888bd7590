/*
 * Returns a Product callback that navigates to "product_detail/{id}"; when the controller is null,
 * the callback does nothing.
 */
package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController

import com.caldaria.merchant.data.model.Product

internal fun navigateToProductDetailAction(navController: NavController?): (Product) -> Unit =
            { product -> navController?.navigate("product_detail/${product.id}") }
