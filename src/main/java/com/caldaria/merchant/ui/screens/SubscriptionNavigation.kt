/*
 * A callable that navigates the given controller to the "subscription" route on each call.
 */
package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController

internal class SubscriptionNavigation(
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("subscription")
    }
}
