/*
 * Click handler for accepting privacy consent: it records acceptance of the current consent
 * version, asks the application to run its post-consent initialization, prefills the login form
 * and closes the consent dialog.
 */
package com.caldaria.merchant.auth.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.utils.PrivacyConsentManager

internal class AcceptPrivacyConsentAction(
    private val context: Context,
    private val viewModel: LoginViewModel,
    private val email: MutableState<String>,
    private val rememberMe: MutableState<Boolean>,
    private val agreedToPrivacyPolicy: MutableState<Boolean>,
    private val showPrivacyConsentDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        PrivacyConsentManager.acceptCurrentVersion(context)
        (context.applicationContext as? MerchantApplication)?.initializeAfterPrivacyConsentIfNeeded()
        // The email is filled in and remember-me ticked only when a remembered email exists;
        // otherwise both keep their current values.
        viewModel.getRememberedEmail()?.let { rememberedEmail ->
            email.value = rememberedEmail
            rememberMe.value = true
        }
        agreedToPrivacyPolicy.value = true
        showPrivacyConsentDialog.value = false
    }
}
