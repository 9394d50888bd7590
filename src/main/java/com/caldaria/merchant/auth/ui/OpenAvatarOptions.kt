/*
 * A no-argument callback that hands the held avatar-options state and the value true to
 * `UserProfileScreen$lambda$34`.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class OpenAvatarOptions(
    private val showAvatarOptionsState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        `UserProfileScreen$lambda$34`(showAvatarOptionsState, true)
    }
}
