package com.caldaria.merchant.ui.screens.task

import androidx.navigation.NavController

internal class NavigateUpAction(
    private val navController: NavController?
) : () -> Unit {
    /**
     * With a null controller this does nothing.
     */
    override fun invoke() {
        navController?.navigateUp()
    }
}
