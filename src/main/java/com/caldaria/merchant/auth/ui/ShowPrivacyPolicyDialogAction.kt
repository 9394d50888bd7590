/*
 * Callback that opens the privacy policy dialog by setting its shared visibility state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class ShowPrivacyPolicyDialogAction(
    private val showPrivacyPolicyDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPrivacyPolicyDialog.value = true
    }
}
