/*
 * Callable object, usable wherever a () -> Unit is expected, that navigates to "staff_management".
 */
package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController

internal class NavigateToStaffManagement(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        navController.navigate("staff_management")
    }
}
