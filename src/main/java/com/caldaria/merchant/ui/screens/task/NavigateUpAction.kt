/*
 * Function object that navigates up on invoke; a null NavController makes it do nothing.
 */
package com.caldaria.merchant.ui.screens.task

internal class NavigateUpAction(
    private val navController: androidx.navigation.NavController?
) : () -> Unit {
    override fun invoke() {
        navController?.navigateUp()
    }
}
