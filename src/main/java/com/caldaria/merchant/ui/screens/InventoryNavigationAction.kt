/*
 * Zero-argument callback navigating to the "inventory" route; a null controller makes it do
 * nothing.
 */
package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController

internal class InventoryNavigationAction(private val navController: NavController?) : () -> Unit {
    override fun invoke() {
        navController?.navigate("inventory")
    }
}
