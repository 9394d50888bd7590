/*
 * Handles declining privacy consent by clearing the agreement flag and hiding the dialog, then
 * finishing the host activity's affinity stack when one is found.
 */
package com.caldaria.merchant.auth.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class DeclinePrivacyConsentAction(
    private val context: Context,
    private val agreedToPrivacyPolicy: MutableState<Boolean>,
    private val showPrivacyConsentDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        agreedToPrivacyPolicy.value = false
        showPrivacyConsentDialog.value = false
        findHostActivity(context)?.finishAffinity()
    }
}
