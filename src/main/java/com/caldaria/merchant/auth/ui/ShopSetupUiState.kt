/*
 * Holds the shop setup screen state: loading and success flags, optional messages and an invite
 * code validation result.
 */
package com.caldaria.merchant.auth.ui

import com.caldaria.merchant.auth.data.model.InviteCodeValidation

data class ShopSetupUiState(
    val isLoading: Boolean = false,
    val isSuccess: Boolean = false,
    val successMessage: String? = null,
    val errorMessage: String? = null,
    val inviteCodeValidation: InviteCodeValidation? = null
)
