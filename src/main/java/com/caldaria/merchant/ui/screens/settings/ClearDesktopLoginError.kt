/*
 * Clears the desktop login error when invoked, by passing null to setDesktopLoginError.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ClearDesktopLoginError(private val desktopLoginError: MutableState<String?>) : () -> Unit {
    override fun invoke() = setDesktopLoginError(desktopLoginError, null)
}
