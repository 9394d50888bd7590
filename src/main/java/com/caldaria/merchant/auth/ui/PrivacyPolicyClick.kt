/*
 * Opens the privacy policy dialog by setting showPrivacyPolicyDialog to true each time it is
 * invoked.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class PrivacyPolicyClick(
    private val showPrivacyPolicyDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        setShowPrivacyPolicyDialog(showPrivacyPolicyDialog, true)
    }
}
