/*
 * Switches between entering edit mode and saving the profile. When not editing, it only turns
 * editing on. When editing, it marks saving as true and launches a coroutine in the given scope
 * that sends the three field values to AuthRepository.updateUserProfile. After the call it clears
 * saving, then either leaves edit mode and raises the success flag, or stores an error message and
 * raises the error flag.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SaveOrEditProfile(
    private val scope: CoroutineScope,
    private val isEditingState: MutableState<Boolean>,
    private val isSavingState: MutableState<Boolean>,
    private val authRepository: AuthRepository,
    private val displayNameState: MutableState<String>,
    private val businessNameState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val showSuccessMessageState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String>,
    private val showErrorMessageState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        if (`UserProfileScreen$lambda$15`(isEditingState)) {
            // Save changes
            `UserProfileScreen$lambda$19`(isSavingState, true)

            scope.launch {
                // Empty fields are sent as null through takeIf. For example, a blank phone becomes
                // null rather than an empty string.
                val result = authRepository.updateUserProfile(
                    displayName = `UserProfileScreen$lambda$9`(displayNameState).takeIf { it.isNotEmpty() },
                    businessName = `UserProfileScreen$lambda$3`(businessNameState).takeIf { it.isNotEmpty() },
                    phone              = `UserProfileScreen$lambda$6`(phoneState).takeIf { it.isNotEmpty() }
                )

                // Saving is cleared before the result is checked, so the flag resets on both
                // success and failure.
                `UserProfileScreen$lambda$19`(isSavingState, false)

                if (result.isSuccess) {
                    `UserProfileScreen$lambda$16`(isEditingState, false)
                    `UserProfileScreen$lambda$25`(showSuccessMessageState, true)
                } else {
                    // A failure whose exception has no message falls back to a localized string
                    // resource.
                    `UserProfileScreen$lambda$31`(
                        errorMessageState,
                        result.exceptionOrNull()?.message ?: appString(R.string.auto_l10n_40525a732872)
                    )
                    `UserProfileScreen$lambda$28`(showErrorMessageState, true)
                }
            }
        } else {
            `UserProfileScreen$lambda$16`(isEditingState, true)
        }
    }
}
