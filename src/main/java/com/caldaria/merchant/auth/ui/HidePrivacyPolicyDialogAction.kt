/*
 * Callback that closes the privacy policy dialog by clearing its shared visibility state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class HidePrivacyPolicyDialogAction(
    private val showPrivacyPolicyDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPrivacyPolicyDialog.value = false
    }
}
