/*
 * Moves to the "feedback" route through the given NavController when invoked.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.navigation.NavController

internal class OpenFeedbackAction(private val navController: NavController) : () -> Unit {
    override fun invoke() {
        navController.navigate("feedback")
    }
}
