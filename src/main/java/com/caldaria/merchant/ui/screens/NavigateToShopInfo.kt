/*
 * Wraps a navigation call to the "shop_info" route as a callable object.
 */
package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController

internal class NavigateToShopInfo(
    private val navController: NavController
) {
    operator fun invoke() {
        navController.navigate("shop_info")
    }
}
