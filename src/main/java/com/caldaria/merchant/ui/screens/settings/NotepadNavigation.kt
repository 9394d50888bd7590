/*
 * Navigates to the "notepad" route when invoked, serving as a no-argument callback.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.navigation.NavController

internal class NotepadNavigation(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        navController.navigate("notepad")
    }
}
