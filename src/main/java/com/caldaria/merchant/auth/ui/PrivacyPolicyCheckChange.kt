/*
 * Handles a change to the privacy-policy checkbox. Checking it opens the consent dialog, and
 * unchecking it clears agreement directly, so this handler never sets agreement to true itself.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class PrivacyPolicyCheckChange(
    private val showPrivacyConsentDialog: MutableState<Boolean>,
    private val agreedToPrivacyPolicy: MutableState<Boolean>,
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        if (checked) {
            setShowPrivacyConsentDialog(showPrivacyConsentDialog, true)
        } else {
            setAgreedToPrivacyPolicy(agreedToPrivacyPolicy, false)
        }
    }
}
