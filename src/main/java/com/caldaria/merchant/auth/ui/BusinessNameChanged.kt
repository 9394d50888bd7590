/*
 * Adapts a one-argument callback so each new business-name string is handed, with the held state,
 * to `UserProfileScreen$lambda$4`.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class BusinessNameChanged(
    private val businessNameState: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(newValue: String) {
        `UserProfileScreen$lambda$4`(businessNameState, newValue)
    }
}
