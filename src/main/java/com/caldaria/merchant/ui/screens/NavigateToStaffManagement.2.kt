package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController

internal class NavigateToStaffManagement(
    private val navController: NavController,
) : () -> Unit {
    /**
     * The route must match a registered destination, otherwise navigate throws.
     */
    override fun invoke() { navController.navigate("staff_management") }
}
