/*
 * No-argument action that shows the privacy policy dialog by setting its visibility state to true.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class OpenPrivacyPolicyAction(
    private val showPrivacyPolicyDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeShowPrivacyPolicyDialog(showPrivacyPolicyDialog, true)
    }
}
