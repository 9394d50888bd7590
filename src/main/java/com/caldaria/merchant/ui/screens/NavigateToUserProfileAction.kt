/*
 * Wraps navigation to the "user_profile" route as a no-argument function object for use as a UI
 * callback.
 */
package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController

internal class NavigateToUserProfileAction(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        navController.navigate("user_profile")
    }
}
