/*
 * Removes the destination listener from the NavController when the owning effect is disposed; with
 * a null controller, disposal does nothing.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavController

private class DestinationListenerDisposer(
    private val navController: NavController?,
    private val listener: NavController.OnDestinationChangedListener
) : DisposableEffectResult {
    override fun dispose() {
        navController?.removeOnDestinationChangedListener(listener)
    }
}
