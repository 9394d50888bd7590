/*
 * A click callback that navigates to the product_create route and does nothing when navController
 * is null.
 */
package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController

private class NavigateToCreateProduct(
    private val navController: NavController?
) : Function0<Unit> {
    override fun invoke() = navController?.navigate("product_create") ?: Unit
}
