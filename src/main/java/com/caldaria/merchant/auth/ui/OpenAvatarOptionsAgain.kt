/*
 * Makes the same call as OpenAvatarOptions: each invocation passes the held state and true to
 * `UserProfileScreen$lambda$34`.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private class OpenAvatarOptionsAgain(
    private val showAvatarOptionsState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        `UserProfileScreen$lambda$34`(showAvatarOptionsState, true)
    }
}
