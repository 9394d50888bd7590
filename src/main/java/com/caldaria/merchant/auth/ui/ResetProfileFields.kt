/*
 * Copies business name, phone and display name from the current user back into their field states.
 * It then passes false, with the editing state, to `UserProfileScreen$lambda$16`.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.caldaria.merchant.auth.data.model.User

private class ResetProfileFields(
    private val currentUserState: State<User?>,
    private val businessNameState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val displayNameState: MutableState<String>,
    private val isEditingState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Each field reads the user afresh through `UserProfileScreen$lambda$1`. A null user or a
        // null property falls back to an empty string.
        `UserProfileScreen$lambda$4`(
            businessNameState,
            `UserProfileScreen$lambda$1`(currentUserState)?.businessName ?: ""
        )
        `UserProfileScreen$lambda$7`(
            phoneState,
            `UserProfileScreen$lambda$1`(currentUserState)?.phone ?: ""
        )
        `UserProfileScreen$lambda$10`(
            displayNameState,
            `UserProfileScreen$lambda$1`(
                currentUserState
            )?.displayName ?: ""
        )
        // Editing is switched off last, after all three fields hold the user's values again.
        `UserProfileScreen$lambda$16`(isEditingState, false)
    }
}
