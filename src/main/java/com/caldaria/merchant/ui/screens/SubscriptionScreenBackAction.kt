/*
 * Back callback that pops the navigation back stack, or does nothing when navController is null.
 */
package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController

private class SubscriptionScreenBackAction(
    private val navController: NavController?
) : () -> Unit {
    override fun invoke() {
        navController?.popBackStack()
    }
}
