/*
 * Submits the setup choice held in selectedOption. The choice routes either to onBindExisting with
 * the email and password, or to onCreateNew with the display name.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class SetupSubmitAction(
    private val onBindExisting: (String, String) -> Unit,
    private val onCreateNew: (String?) -> Unit,
    private val selectedOption: MutableState<SetupOption?>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val displayName: MutableState<String>
) : () -> Unit {
    
    override fun invoke() {
        when (selectedOption.value) {
            SetupOption.BIND_EXISTING -> {
                // If either field is blank, the call does nothing and signals nothing.
                if (email.value.isNotBlank() && password.value.isNotBlank()) {
                    onBindExisting(email.value, password.value)
                }
            }
            SetupOption.CREATE_NEW -> {
                // A blank name becomes null, the same rule the Done action uses.
                onCreateNew(displayName.value.ifBlank { null })
            }
            // With no option chosen, submitting is a no-op.
            null -> { }
        }
    }
}
