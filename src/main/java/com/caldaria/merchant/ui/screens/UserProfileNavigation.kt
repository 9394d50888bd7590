/*
 * A callable that navigates the given controller to the "user_profile" route on each call.
 */
package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController

internal class UserProfileNavigation(
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("user_profile")
    }
}
