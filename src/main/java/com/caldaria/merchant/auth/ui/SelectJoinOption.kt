/*
 * Marks the join option as the chosen shop setup path in shared state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class SelectJoinOption(
    private val selectedOption: MutableState<ShopSetupOption>
) : () -> Unit {
    override fun invoke() {
        selectedOption.value = ShopSetupOption.JOIN
    }
}
