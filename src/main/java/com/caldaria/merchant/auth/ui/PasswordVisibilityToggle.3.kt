/*
 * Flips visibility by passing the negation of the captured passwordVisible value to
 * onVisibilityChange.
 */
package com.caldaria.merchant.auth.ui

private class PasswordVisibilityToggle(
    private val onVisibilityChange: (Boolean) -> Unit,
    private val passwordVisible: Boolean,
) : () -> Unit {
    override fun invoke() = onVisibilityChange(!passwordVisible)
}
