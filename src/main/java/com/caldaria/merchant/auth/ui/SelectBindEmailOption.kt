/*
 * Marks the bind-email option as the chosen shop setup path in shared state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class SelectBindEmailOption(
    private val selectedOption: MutableState<ShopSetupOption>
) : () -> Unit {
    override fun invoke() {
        selectedOption.value = ShopSetupOption.BIND_EMAIL
    }
}
