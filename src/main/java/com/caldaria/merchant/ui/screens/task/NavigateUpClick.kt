/*
 * Navigates up one screen; it does nothing when the NavController is null.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.navigation.NavController

private fun navigateUpClick(navController: NavController?) {
    navController?.navigateUp()
}
