/*
 * Click handler that navigates back by popping the current back-stack entry.
 */
package com.caldaria.merchant.ui.screens

import androidx.navigation.NavController

private class PopBackAction(private val navController: NavController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
