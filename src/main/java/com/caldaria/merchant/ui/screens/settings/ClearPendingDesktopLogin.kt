/*
 * Drops the scanned desktop login payload when invoked, by passing null to setPendingDesktopLogin.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ClearPendingDesktopLogin(private val pendingDesktopLogin: MutableState<DesktopLoginQrPayload?>) : () -> Unit {
    override fun invoke() = setPendingDesktopLogin(pendingDesktopLogin, null)
}
