/*
 * Back-navigation callback that pops the current destination off the NavController's back stack.
 */
package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController

internal class AgriServiceListPopBack(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
