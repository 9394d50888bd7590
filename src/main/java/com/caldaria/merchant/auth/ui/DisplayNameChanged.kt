/*
 * Forwards each new display-name string, with the held state, to `UserProfileScreen$lambda$10` as
 * a one-argument callback.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class DisplayNameChanged(
    private val displayNameState: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        `UserProfileScreen$lambda$10`(displayNameState, it)
    }
}
