/*
 * Starts standard registration in the view model, then navigates to the register screen, in that
 * order.
 */
package com.caldaria.merchant.auth.ui

internal class StartRegistrationAction(
    private val viewModel: LoginViewModel,
    private val onNavigateToRegister: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.startStandardRegistration()
        onNavigateToRegister()
    }
}
