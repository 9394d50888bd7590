/*
 * Forwards each new phone string, with the held state, to `UserProfileScreen$lambda$7` as a
 * one-argument callback.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class PhoneChanged(
    private val phoneState: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        `UserProfileScreen$lambda$7`(phoneState, it)
    }
}
