/*
 * Closes the current screen by popping the navigation back stack.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.navigation.NavController


internal class PopBackAction(private val navController: NavController?) : () -> Unit {
    override fun invoke() {
        // If the controller is null, the safe call does nothing.
        navController?.popBackStack()
    }
}
