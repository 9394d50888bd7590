/*
 * Sets the shared showVipSettings flag to true whenever this () -> Unit callback is invoked.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowVipSettingsAction(
    private val showVipSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showVipSettings.value = true }
}
